/*
 * Declares the post-run call of an action-level step.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * An action-level step that runs after the main run, whatever its outcome.
 */
public interface SupportsPostSiteRecoveryActionRun {

    /**
     * There is no weight method here, unlike the item-level post step.
     */
    RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request);
}
