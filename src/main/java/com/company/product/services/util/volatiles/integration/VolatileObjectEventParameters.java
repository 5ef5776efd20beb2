/*
 * Supplies event parameters for a volatile object by wrapping four values fixed at construction: a
 * job, an HvType, a source item VID and an activity. Only getJob, getHvType, getSourceVid and
 * getJobActivity return data. Every other EventParameters getter returns null, so a caller reading
 * target, storage, LU, transporter, source object or job execution data from this class gets
 * nothing.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Event parameters for Volatile objects
 */
public class VolatileObjectEventParameters implements EventParameters {
	
	
	/**
	 * The fields are final and set only in the constructor, so an instance never changes after
	 * creation; subclasses and classes in this package can read them directly.
	 */
	protected final Job job;
	protected final CommonConstants.HvType hvType;
	protected final String sourceItemVid;
	protected final EventConstants.ACTIVITY activity;
	
	public VolatileObjectEventParameters(@N Job job, @N CommonConstants.HvType hvType, @N String sourceItemVid, @N EventConstants.ACTIVITY activity) {
		this.job = job;
		this.hvType = hvType;
		this.sourceItemVid = sourceItemVid;
		this.activity = activity;
	}
	
	@Override
	public CommonConstants.HvType getHvType() {
		return this.hvType;
	}
	
	@Override
	public Job getJob() {
		return job;
	}
	
	@Override
	public SourceObject getSourceObject() {
		// A null result is the fixed answer for this class, not a lookup that failed.
		return null;
	}
	
	@Override
	public JobExecution getJobExecution() {
		return null;
	}
	
	@Override
	public String getSourceVid() {
		return sourceItemVid;
	}
	
	@Override
	public String getTargetVid() {
		return null;
	}
	
	@Override
	public String getTargetCurrentName() {
		return null;
	}
	
	@Override
	public EventConstants.ACTIVITY getJobActivity() {
		return activity;
	}
	
	@Override
	public String getTargetName() {
		return null;
	}
	
	@Override
	public String getResolvedTargetName() {
		return null;
	}
	
	@Override
	public String getTargetStorageVid() {
		return null;
	}
	
	@Override
	public String getSourceStorageVid() {
		return null;
	}
	
	@Override
	public String getTargetLuVid() {
		return null;
	}
	
	@Override
	public TransporterHost getSourceTransporter() {
		return null;
	}
	
	@Override
	public TransporterHost getTargetTransporter() {
		return null;
	}
	
	@Override
	public String toString() {
		// The text leaves out hvType and activity, so two instances that differ only in those
		// print the same.
		return "VolatileObjectEventParameters{" +
				"\njob=" + job +
				",\n sourceItemVid='" + sourceItemVid + '\'' +
				'}';
	}
	
}
