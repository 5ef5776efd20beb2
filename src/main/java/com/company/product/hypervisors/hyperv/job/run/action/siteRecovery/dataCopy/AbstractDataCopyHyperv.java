/*
 * Adds two helpers for Hyper-V data-copy subclasses: one turns retry off when the
 * differential-mode step in the action context flagged the run, and one exposes the stop flag of
 * the current plugin request as a StopListener.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for Hyper-V data copy items of a site recovery action. It gives subclasses the quiescing
 * bean.
 */
public abstract class AbstractDataCopyHyperv extends AbstractDataCopy {

    @Autowired
    protected QuiescingService quiescingService;

    /**
     * Turns off retry for this data copy when the differential-mode step marked the run as
     * do-not-retry. The GetDifferentialModeResponse state must already be in the context.
     */
    protected void prohibitRetryOnDifferentialError(RunSiteRecoveryActionItemContext context, RunDataCopyResponse response) {
        GetDifferentialModeResponse diffResponse = context.getActionState(GetDifferentialModeResponse.class);
        // When the flag is not set, the response's retry setting is left as it is rather than set
        // to true.
        if (diffResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("hyperv.services.jobrunner.jo.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }

    /**
     * Tells whether the last plugin call was asked to stop; null before the first call.
     */
    protected StopListener getStopListener() {
        // Either an unset request or an unset plugin request gives a null listener.
        JobStopListener listener = runDataCopyRequest != null && runDataCopyRequest.getPluginRequest() != null
                ? runDataCopyRequest.getPluginRequest().getJobStopListener() : null;
        // The method reference binds the listener found now, so later changes to
        // runDataCopyRequest do not affect a StopListener already returned.
        return listener != null ? listener::isStopped : null;
    }
}
