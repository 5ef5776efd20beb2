package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

/**
 * An item-level step of a site recovery action: it runs for each action object. It also
 * implements SupportsMainSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun or
 * SupportsCleanupSiteRecoveryActionItemRun, which say when it runs.
 */
public interface ActionItemRun {
}
