/*
 * Holds the item-level steps a SiteRecoveryActionItemRunStrategy built, split into main-run and
 * post-run lists. The lists are kept by reference, without copying or null checks, so the holder
 * returns exactly what the strategy passed in, later changes included.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;

import java.util.List;

/**
 * The item-level steps of a site recovery action, run for each action object: main run steps and
 * post run steps, in run order.
 */
public class GetSiteRecoveryActionItemActionsResponse {

    /**
     * The wildcard accepts lists of any subtype of the step interface. Elements come out typed as
     * the interface, and the list cannot be added to through this type.
     */
    private final List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions;
    private final List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions;

    public GetSiteRecoveryActionItemActionsResponse(List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions,
                                                    List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions) {
        // Stored by reference; the field is final, but the list behind it is not protected.
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<? extends SupportsMainSiteRecoveryActionItemRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<? extends SupportsPostSiteRecoveryActionItemRun> getPostRunActions() {
        return postRunActions;
    }
}
