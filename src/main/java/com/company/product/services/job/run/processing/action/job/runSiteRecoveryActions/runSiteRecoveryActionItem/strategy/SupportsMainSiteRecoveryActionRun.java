/*
 * Declares the main-run call of an action-level step and its progress weight, one unit unless
 * overridden.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * An action-level step that runs in the main run of the action.
 */
public interface SupportsMainSiteRecoveryActionRun {

    /**
     * Unlike the item-level run, this call may throw a checked exception instead of returning a
     * failed response.
     */
    RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception;

    /**
     * The share of the action's progress this step takes; one unit by default.
     */
    default int getRunWeight() {
        // Example: action steps of weight 1 and 3 take a quarter and three quarters of the
        // action's progress.
        return 1;
    }
}
