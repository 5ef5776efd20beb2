/*
 * Declares the cleanup call of an action-level step. It takes the action request and answers with
 * an action response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * An action-level step that cleans up after the main run once it succeeded; cleanups run in reverse order.
 */
public interface SupportsCleanupSiteRecoveryActionRun {

    /**
     * Unlike the action-level main run, this call declares no checked exception.
     */
    RunSiteRecoveryActionResponse runCleanupAfterMainRun(RunSiteRecoveryActionRequest request);
}
