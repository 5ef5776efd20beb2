package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

/**
 * An action-level step of a site recovery action: it runs once for the whole action. It also
 * implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun or
 * SupportsCleanupSiteRecoveryActionRun, which say when it runs.
 */
public interface ActionRun {
}
