/*
 * Declares the post-run call of an item-level step and its post-run weight, one unit unless
 * overridden.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * An item-level step that runs after the main run, whatever its outcome.
 */
public interface SupportsPostSiteRecoveryActionItemRun {

    /**
     * Declares no checked exception, so failures come back in the response.
     */
    RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request);

    /**
     * The share of the item's progress this step takes in the post run; one unit by default.
     */
    default int getPostRunWeight() {
        // Counted apart from getRunWeight, so a class that is both a main and a post step may
        // weigh its two phases differently.
        return 1;
    }
}
