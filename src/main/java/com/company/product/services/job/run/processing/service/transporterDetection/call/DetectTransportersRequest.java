/*
 * A fluent request for transporter detection. It extends AbstractStoppableRequest, so a caller can
 * attach a StopListener and check isStopped while detection runs. Options fall back to the job's
 * own when none were set. All fields may stay null; nothing here requires any of them.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

/**
 * What transporter detection runs for: the job, its options and hypervisor type, and the objects
 * whose hosts must be reached. Every setter returns this.
 */
public class DetectTransportersRequest extends AbstractStoppableRequest {

    private Job job;
    private JobOptions options;
    private CommonConstants.HvType hvType;
    /**
     * The wildcard accepts a List of any SourceObject subtype; the list is kept as given, and
     * nothing but null can be added through this type.
     */
    private List<? extends SourceObject> sourceObjects;
    private SiteRecoveryAction siteRecoveryAction;
    private EventConstants.ACTIVITY activity;

    public Job getJob() {
        return job;
    }

    public DetectTransportersRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    /**
     * The options to detect with; the job's own when none were set.
     */
    public JobOptions getOptions() {
        // Works out the options on each call: set options win; with none set and no job it returns
        // null; otherwise it reads job.getJobOptions(), so later changes to the job's options show
        // through.
        return options != null || job == null ? options : job.getJobOptions();
    }

    public DetectTransportersRequest setOptions(JobOptions options) {
        this.options = options;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public DetectTransportersRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public List<? extends SourceObject> getSourceObjects() {
        return sourceObjects;
    }

    public DetectTransportersRequest setSourceObjects(List<? extends SourceObject> sourceObjects) {
        this.sourceObjects = sourceObjects;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryAction() {
        return siteRecoveryAction;
    }

    public DetectTransportersRequest setSiteRecoveryAction(SiteRecoveryAction siteRecoveryAction) {
        this.siteRecoveryAction = siteRecoveryAction;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public DetectTransportersRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public DetectTransportersRequest setStopListener(StopListener stopListener) {
        super.setStopListener(stopListener);
        return this;
    }

    public boolean isStopped() {
        // false when no listener was attached, so a request without one is never stopped.
        return getStopListener() != null && getStopListener().isStopped();
    }
}
