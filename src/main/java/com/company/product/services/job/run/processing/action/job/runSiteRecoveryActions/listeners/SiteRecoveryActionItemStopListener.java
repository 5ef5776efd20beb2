/*
 * Bridges the job run context into both stop listener interfaces, so the plugin side and the
 * services side ask the same question.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobRunContext;

/**
 * Tells a site recovery item's plugin job that the site recovery job was stopped or its schedule
 * end time has passed.
 */
public class SiteRecoveryActionItemStopListener implements JobStopListener, StopListener {

    private final JobRunContext jobRunContext;

    public SiteRecoveryActionItemStopListener(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
    }

    @Override
    public boolean isStopped() {
        // Asked anew on each call, so it turns true as soon as the job run context reports a stop
        // or an end time out of limits.
        return jobRunContext.isStoppedOrScheduleEndTimeNotInLimits();
    }
}
