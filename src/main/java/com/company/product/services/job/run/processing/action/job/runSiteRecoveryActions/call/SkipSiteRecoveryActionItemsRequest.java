/*
 * Holds two references, the action with its details and its execution record, filled through
 * chained setters. Both start null, and nothing here checks that the record belongs to the action.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

/**
 * A site recovery action that the run skips, with the execution record made for it. Every setter
 * returns this.
 */
public class SkipSiteRecoveryActionItemsRequest {

    private SiteRecoveryActionExecution siteRecoveryActionExecution;
    private SiteRecoveryAction siteRecoveryActionWithDetails;

    public SiteRecoveryActionExecution getSiteRecoveryActionExecution() {
        return siteRecoveryActionExecution;
    }

    public SkipSiteRecoveryActionItemsRequest setSiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) {
        this.siteRecoveryActionExecution = siteRecoveryActionExecution;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public SkipSiteRecoveryActionItemsRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }
}
