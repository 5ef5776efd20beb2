/*
 * One stop check serves both the services' stop listener and the plugin job stop listener.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

/**
 * Tells a job object's actions, and the plugin jobs they start, that the job object was stopped:
 * the whole run or this object was stopped, or the schedule's end time has passed. Without a
 * context (the post run) nothing is ever stopped.
 */
public class JobObjectStopListenerImpl implements StopListener, JobStopListener {

    private final JobObjectRunContext jobObjectRunContext;

    public JobObjectStopListenerImpl(@N JobObjectRunContext jobObjectRunContext) {
        this.jobObjectRunContext = jobObjectRunContext;
    }

    @Override
    public boolean isStopped() {
        // A null context never stops. Otherwise, either the context's own stop flag or a schedule
        // end time outside its limits answers true, so a stopped object with time left is still
        // stopped.
        return jobObjectRunContext != null
                && (jobObjectRunContext.isStopped() || !jobObjectRunContext.getParentContext().isScheduleEndTimeInLimits());
    }
}
