/*
 * Carries the values needed to raise events for physical bare-metal recovery as a read-only
 * implementation of EventParameters. Every field is final and set once in the constructor. The
 * job, job execution, source object, target VID, target storage and target transporter getters
 * always return null. The source VID, source storage VID, activity, target name, hypervisor type
 * and restriction come back as passed in. Transporter details are reachable only through the two
 * non-interface getters that return TransporterHostInfo.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class BmrEventParameters implements EventParameters {
	protected final String sessionUuid;
	protected final String sourceVid;
	protected final CommonConstants.HvType hvType;
	protected final TransporterHostInfo sourceTransporter;
	protected final TransporterHostInfo targetTransporter;
	protected final String sourceStorageVid;
	protected final EventConstants.ACTIVITY activity;
	protected final String targetName;
	/**
	 * Null when the shorter constructor is used.
	 */
	protected final JobEventRestriction jobEventRestriction;

	public BmrEventParameters(final CommonConstants.HvType hvType, String sessionUuid, final String sourceVid, final TransporterHostInfo sourceTransporter,
			final TransporterHostInfo targetTransporter, final EventConstants.ACTIVITY activity, final String targetName, final String sourceStorageVid) {
		// Delegates with a null restriction; in the longer form the restriction comes before
		// sourceStorageVid, so the argument order differs between the two constructors.
		this(hvType, sessionUuid, sourceVid, sourceTransporter, targetTransporter, activity, targetName, null, sourceStorageVid);
	}

	public BmrEventParameters(final CommonConstants.HvType hvType, String sessionUuid, final String sourceVid, final TransporterHostInfo sourceTransporter,
			final TransporterHostInfo targetTransporter, final EventConstants.ACTIVITY activity, final String targetName,
			final JobEventRestriction jobEventRestriction, final String sourceStorageVid) {
		this.hvType = hvType;
		this.sessionUuid = sessionUuid;
		this.sourceVid = sourceVid;
		this.sourceTransporter = sourceTransporter;
		this.targetTransporter = targetTransporter;
		this.activity = activity;
		this.targetName = targetName;
		this.jobEventRestriction = jobEventRestriction;
		this.sourceStorageVid = sourceStorageVid;
	}

	/**
	 * The interface getters below return null for the TransporterHost form, so callers needing the
	 * source or target transporter must use these Info getters on the concrete type.
	 */
	public TransporterHostInfo getSourceTransporterInfo() {
		return this.sourceTransporter;
	}

	public TransporterHostInfo getTargetTransporterInfo() {
		return this.targetTransporter;
	}

	/**
	 * The fields hold TransporterHostInfo rather than TransporterHost, so the interface's
	 * TransporterHost getter has no value to return.
	 */
	@Override
	public TransporterHost getSourceTransporter() {
		return null;
	}

	@Override
	public TransporterHost getTargetTransporter() {
		return null;
	}

	@Override
	public Job getJob() {
		return null;
	}

	@Override
	public SourceObject getSourceObject() {
		return null;
	}

	@Override
	public JobExecution getJobExecution() {
		return null;
	}

	@Override
	public EventConstants.ACTIVITY getJobActivity() {
		return this.activity;
	}

	/**
	 * Not part of EventParameters, so it is reachable only through a BmrEventParameters reference.
	 */
	public String getSessionUuid() {
		return sessionUuid;
	}

	@Override
	public String getSourceVid() {
		return this.sourceVid;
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
	public String getTargetName() {
		return this.targetName;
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
		return this.sourceStorageVid;
	}

	@Override
	public String getTargetLuVid() {
		return null;
	}

	@Override
	public CommonConstants.HvType getHvType() {
		return this.hvType;
	}

	@Override
	public JobEventRestriction getJobEventRestriction() {
		return this.jobEventRestriction;
	}

	@Override
	public String toString() {
		// Prints only each transporter's name and writes null for a missing transporter, so a null
		// transporter does not throw here.
		return "BmrEventParameters{" +
				"sourceVid=" + sourceVid +
				", sourceTransporter=" + (sourceTransporter == null ? null : sourceTransporter.getName()) +
				", targetTransporter=" + (targetTransporter == null ? null : targetTransporter.getName()) +
				", sourceStorageVid=" + sourceStorageVid +
				", activity=" + activity +
				", targetName=" + targetName +
				", jobEventRestriction=" + jobEventRestriction +
				'}';
	}
}
