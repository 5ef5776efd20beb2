/*
 * Carries the outcome of the differential mode choice back to the caller: four settings plus the
 * inherited result of Response. Values are fixed at construction; there are getters but no
 * setters. A response made by the no-argument constructor, such as one for a failure, holds the
 * same settings as none().
 */
package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.core.request.Response;

/**
 * How a job object's data copy tracks changed data: the tracking mode, what to do when the
 * hypervisor tracking fails, whether to reset the hypervisor tracking before the run, and whether
 * a failed run must not be retried. A failed response carries the reason instead.
 */
public class GetDifferentialModeResponse extends Response {

    /**
     * These defaults (no tracking, fail on fallback) match none(), so a failed response never
     * carries a tracking mode.
     */
    private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode = JobConstants.DIFF_TRACKING_MODE.NONE;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL;
    /**
     * Both flags default to false.
     */
    private boolean resetHypervisorBeforeRun;
    private boolean doNotRetryAfterRun;

    public GetDifferentialModeResponse() {
    }

    /**
     * Stores the arguments as given with no null check, so a null mode passed here is returned as
     * null by the getter.
     */
    public GetDifferentialModeResponse(JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                       JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                       boolean resetHypervisorBeforeRun, boolean doNotRetryAfterRun) {
        this.differentialTrackingMode = differentialTrackingMode;
        this.differentialTrackingFallbackAction = differentialTrackingFallbackAction;
        this.resetHypervisorBeforeRun = resetHypervisorBeforeRun;
        this.doNotRetryAfterRun = doNotRetryAfterRun;
    }

    /**
     * No change tracking: every run reads all data.
     */
    public static GetDifferentialModeResponse none() {
        // Spells out the same four values the field defaults give, so new
        // GetDifferentialModeResponse() and none() differ only in how they were built.
        return new GetDifferentialModeResponse(JobConstants.DIFF_TRACKING_MODE.NONE,
                JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL, false, false);
    }

    public JobConstants.DIFF_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION getDifferentialTrackingFallbackAction() {
        return differentialTrackingFallbackAction;
    }

    public boolean isResetHypervisorBeforeRun() {
        return resetHypervisorBeforeRun;
    }

    public boolean isDoNotRetryAfterRun() {
        return doNotRetryAfterRun;
    }

    @Override
    public String toString() {
        // getResult() comes from Response, so the string also shows whether the choice succeeded.
        return "GetDifferentialModeResponse{mode=" + differentialTrackingMode + ", fallbackAction=" + differentialTrackingFallbackAction
                + ", resetHypervisorBeforeRun=" + resetHypervisorBeforeRun + ", doNotRetryAfterRun=" + doNotRetryAfterRun
                + ", result=" + getResult() + "}";
    }
}
