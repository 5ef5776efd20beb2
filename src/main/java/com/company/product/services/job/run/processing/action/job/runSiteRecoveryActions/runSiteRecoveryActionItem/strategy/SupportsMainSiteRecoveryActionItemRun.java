/*
 * Declares the main-run call of an item-level step and a weight for progress accounting, which
 * defaults to one unit.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * An item-level step that runs in the main run of the action.
 */
public interface SupportsMainSiteRecoveryActionItemRun {

    /**
     * Declares no checked exception, so implementations wrap failures in the response. The steps
     * here do this in their catch blocks.
     */
    RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request);

    /**
     * The share of the item's progress this step takes; one unit by default.
     */
    default int getRunWeight() {
        // Example: item steps of weight 1, 1 and 2 take a quarter, a quarter and a half of the
        // item's progress.
        return 1;
    }
}
