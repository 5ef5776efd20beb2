/*
 * Declares the single call that turns a job run into the action-level steps of an action type. The
 * steps come back as the two lists of a GetSiteRecoveryActionActionsResponse.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;

/**
 * Builds the action-level steps of a site recovery action type. Strategies register themselves with the
 * JobRunnerService under their action type.
 */
public interface SiteRecoveryActionRunStrategy {

    /**
     * Takes the job run context, so the step lists may depend on the job being run.
     */
    GetSiteRecoveryActionActionsResponse getActions(JobRunContext jobContext);
}
