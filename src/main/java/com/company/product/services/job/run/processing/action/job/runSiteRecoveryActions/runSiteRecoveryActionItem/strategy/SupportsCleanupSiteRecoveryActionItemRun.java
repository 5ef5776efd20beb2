/*
 * Declares the cleanup call of an item-level step. It takes the same request type as the main run
 * and answers with an item response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * An item-level step that cleans up after the main run once it succeeded; cleanups run in reverse order.
 */
public interface SupportsCleanupSiteRecoveryActionItemRun {

    /**
     * Declares no checked exception, so an implementation reports a failed cleanup through the
     * returned response.
     */
    RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request);
}
