/*
 * Holds the context a job event needs: the job and its execution, the source object, the
 * transporters on both ends, the activity, HvType, the target name, storage vids and an optional
 * event restriction. Nothing reassigns the fields after construction. Several getters read from
 * the source object instead of a field, and the target storage vid prefers an explicit value over
 * the source object's.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class JobEventParameters implements EventParameters {
    protected final Job job;
    protected final JobExecution jobExecution;
    protected final SourceObject sourceObject;
    protected final HvType hvType;
    protected final TransporterHost sourceTransporter;
    protected final TransporterHost targetTransporter;
    protected final String targetStorageVid;
    protected final String sourceStorageVid;
    protected final ACTIVITY activity;
    protected final String targetName;
    protected final JobEventRestriction jobEventRestriction;

    /**
     * Leaves the event restriction null. The argument order differs from the full constructor,
     * where the restriction sits between targetName and the two storage vids.
     */
    public JobEventParameters(Job job, JobExecution jobExecution, HvType hvType, SourceObject sourceObject,
                              TransporterHost sourceTransporter, TransporterHost targetTransporter,
                              ACTIVITY activity, String targetName, String sourceStorageVid, String targetStorageVid) {
        this(job, jobExecution, hvType, sourceObject, sourceTransporter, targetTransporter, activity, targetName, null, sourceStorageVid, targetStorageVid);
    }

    public JobEventParameters(Job job, JobExecution jobExecution, HvType hvType, SourceObject sourceObject,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, ACTIVITY activity,
            String targetName, JobEventRestriction jobEventRestriction, String sourceStorageVid, String targetStorageVid) {
        this.job = job;
        this.jobExecution = jobExecution;
        this.hvType = hvType;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.activity = activity;
        this.targetName = targetName;
        this.jobEventRestriction = jobEventRestriction;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    @Override
    public ACTIVITY getJobActivity() {
        return activity;
    }

    @Override
    public TransporterHost getSourceTransporter() {
        return sourceTransporter;
    }

    @Override
    public TransporterHost getTargetTransporter() {
        return targetTransporter;
    }

    @Override
    public Job getJob() {
        return job;
    }

    @Override
    public SourceObject getSourceObject() {
        return sourceObject;
    }

    @Override
    public JobExecution getJobExecution() {
        return jobExecution;
    }

    /**
     * This getter, along with getTargetVid, getTargetCurrentName, getResolvedTargetName and
     * getTargetLuVid, reads straight from sourceObject, so each throws NullPointerException if the
     * parameters were built with a null source object.
     */
    @Override
    public String getSourceVid() {
        return sourceObject.getSourceVid();
    }

    @Override
    public String getTargetVid() {
        return sourceObject.getTargetVid();
    }

    @Override
    public String getTargetCurrentName() {
        return sourceObject.getTargetCurrentName();
    }

    /**
     * Returns the name passed to the constructor, which may differ from getResolvedTargetName, the
     * name held on the source object.
     */
    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public String getResolvedTargetName() {
        return sourceObject.getTargetName();
    }

    /**
     * A non-null explicit vid wins; otherwise the source object's value is used. For example, an
     * explicit null with a source object holding "s2" returns "s2".
     */
    @Override
    public String getTargetStorageVid() {
        if (targetStorageVid != null) {
            return targetStorageVid;
        }
        return sourceObject.getTargetStorageVid();
    }

    /**
     * Unlike the target side there is no fallback: it returns exactly what the constructor
     * received, null included.
     */
    @Override
    public String getSourceStorageVid() {
        return sourceStorageVid;
    }

    @Override
    public String getTargetLuVid() {
        return sourceObject.getTargetLuVid();
    }

    @Override
    public HvType getHvType() {
        return hvType;
    }

    @Override
    public JobEventRestriction getJobEventRestriction() {
        return jobEventRestriction;
    }

    /**
     * Prints only the names or vids of nested objects and writes null for any that are absent, so
     * it does not throw when the job, source object or transporters are missing.
     */
    @Override
    public String toString() {
        return "JobEventParameters{" +
                "job=" + (job == null ? null : job.getName()) +
                ", SourceObject=" + (sourceObject == null ? null : sourceObject.getSourceVid()) +
                ", sourceTransporter=" + (sourceTransporter == null ? null : sourceTransporter.getName()) +
                ", targetTransporter=" + (targetTransporter == null ? null : targetTransporter.getName()) +
                ", activity=" + activity +
                ", targetName=" + targetName +
                ", sourceStorageVid=" + sourceStorageVid +
                ", targetStorageVid=" + targetStorageVid +
                ", jobEventRestriction=" + jobEventRestriction +
                '}';
    }
}
