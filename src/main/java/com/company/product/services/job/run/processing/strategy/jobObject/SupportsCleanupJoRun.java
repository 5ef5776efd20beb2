/*
 * Adds a cleanup step to a main-run action, and the chosen mode decides whether a failed attempt
 * still gets its cleanup. By default, cleanup runs only after the action succeeded and weighs
 * DEFAULT_JO_ACTION_CLEANUP_RUN_WEIGHT in progress.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * A main run action that cleans up after each attempt of the main run. Cleanups run in the reverse
 * order of their actions.
 */
public interface SupportsCleanupJoRun {

    /**
     * When the cleanup of an action runs.
     */
    enum MODE {
        /**
         * Only when the action itself succeeded.
         */
        AFTER_SUCCESSFUL_EXECUTION,
        /**
         * Whenever the action was reached, also when it or an earlier action did not succeed.
         */
        ALWAYS
    }

    RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request);

    /**
     * Override with ALWAYS when the action leaves something to undo even when it or an earlier
     * action fails.
     */
    default MODE getCleanupMode() {
        return MODE.AFTER_SUCCESSFUL_EXECUTION;
    }

    default int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.DEFAULT_JO_ACTION_CLEANUP_RUN_WEIGHT;
    }
}
