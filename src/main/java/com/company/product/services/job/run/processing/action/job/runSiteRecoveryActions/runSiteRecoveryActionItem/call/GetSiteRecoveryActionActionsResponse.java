/*
 * Holds the action-level steps a SiteRecoveryActionRunStrategy built, one list for the main run
 * and one for the post run. Both lists are stored as given and returned as is, with no copy or
 * null check. A caller that changes a list after construction therefore changes what the getters
 * return.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;

import java.util.List;

/**
 * The action-level steps of a site recovery action: main run steps and post run steps, in run
 * order.
 */
public class GetSiteRecoveryActionActionsResponse {

    /**
     * The wildcard lets a strategy pass a list of a more specific step type. Readers see each
     * element only as the interface type and cannot add to the list through it.
     */
    private final List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions;
    private final List<? extends SupportsPostSiteRecoveryActionRun> postRunActions;

    public GetSiteRecoveryActionActionsResponse(List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions,
                                                List<? extends SupportsPostSiteRecoveryActionRun> postRunActions) {
        // Stored by reference; the field is final, but the list behind it is not protected.
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<? extends SupportsMainSiteRecoveryActionRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<? extends SupportsPostSiteRecoveryActionRun> getPostRunActions() {
        return postRunActions;
    }
}
