/*
 * Holds the single decision of whether a site recovery action runs in the background, taken from
 * its waiting behavior.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.util;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Rules of running site recovery actions.
 */
public final class RunSiteRecoveryActionUtils {

    /**
     * Private constructor, because the class offers only static methods.
     */
    private RunSiteRecoveryActionUtils() {
    }

    /**
     * An action set to start immediately runs on its own thread while the run goes on with the
     * next action; any other waits for its completion.
     */
    public static boolean shouldRunAsync(SiteRecoveryAction siteRecoveryAction) {
        // equals is called on the constant, so a null waiting behavior gives false and the action
        // is waited for rather than throwing.
        return SiteRecoveryAction.WAITING_BEHAVIOR.START_IMMEDIATELY.equals(siteRecoveryAction.getWaitingBehavior());
    }
}
