/*
 * Shared helpers for site recovery item steps. Each reads one flag or object through the request's
 * job run context or action item context. Subclasses receive gr and a job alerter through field
 * injection.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for the item-level steps of a site recovery action, which run for each action object.
 */
public abstract class AbstractActionItemRunAction implements ActionItemRun {

    @Autowired
    protected GenericResolver gr;

    /**
     * The qualifier picks the Alerter bean named AlerterJobs when more than one Alerter bean
     * exists.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * What a test run changed, to be reverted once the test is over.
     */
    protected SiteRecoveryTestCleanupInfo getTestCleanupInfo(RunSiteRecoveryActionItemRequest request) {
        return request.getJobRunContext().getSiteRecoveryTestCleanupInfo();
    }

    /**
     * Whether a step of the item's main run failed or stopped; for cleanups.
     */
    protected boolean isRunActionFailed(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().isRunActionFailed();
    }

    /**
     * Test mode alone makes this true. Because the OR short-circuits, the action item context is
     * never read in test mode.
     */
    protected boolean isTestModeOrRunActionFailed(RunSiteRecoveryActionItemRequest request) {
        return request.isTestMode() || isRunActionFailed(request);
    }

    /**
     * Whether the site recovery job was stopped or its schedule end time has passed.
     */
    protected boolean isStopped(RunSiteRecoveryActionItemRequest request) {
        // One check covers both an explicit stop and a schedule end time outside its limits.
        return request.getJobRunContext().isStoppedOrScheduleEndTimeNotInLimits();
    }
}
