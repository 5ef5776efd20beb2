/*
 * Carries what the run of one whole site recovery action needs, filled through chained setters.
 * AbstractRunSiteRecoveryAction reads it in several ways. The job run context and stop listener
 * decide whether the action counts as stopped. The execution record receives the action's state
 * and progress, and the action's id keys its entry in the progress calculator.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress.ProgressCalculator;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

/**
 * What one site recovery action runs with. Every setter returns this.
 */
public class RunSiteRecoveryActionRequest {

    private JobRunContext jobRunContext;
    /**
     * May stay null; isStopped in AbstractRunSiteRecoveryAction then relies on the job run context
     * alone.
     */
    private StopListener stopListener;
    /**
     * May stay null, in which case progress is saved only on the execution record. When it is set,
     * the action's id must be one the calculator was built with, or its reports are ignored.
     */
    private ProgressCalculator progressCalculator;
    /**
     * May stay null; saving the action's state and progress is then skipped.
     */
    private SiteRecoveryActionExecution siteRecoveryActionExecution;
    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private RunSiteRecoveryActionContext actionRunContext;

    public JobRunContext getJobRunContext() {
        return jobRunContext;
    }

    public RunSiteRecoveryActionRequest setJobRunContext(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
        return this;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public RunSiteRecoveryActionRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    /**
     * The progress of the whole site recovery job, kept per action.
     */
    public ProgressCalculator getProgressCalculator() {
        return progressCalculator;
    }

    public RunSiteRecoveryActionRequest setProgressCalculator(ProgressCalculator progressCalculator) {
        this.progressCalculator = progressCalculator;
        return this;
    }

    public SiteRecoveryActionExecution getSiteRecoveryActionExecution() {
        return siteRecoveryActionExecution;
    }

    public RunSiteRecoveryActionRequest setSiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) {
        this.siteRecoveryActionExecution = siteRecoveryActionExecution;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public RunSiteRecoveryActionRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }

    public RunSiteRecoveryActionContext getActionRunContext() {
        return actionRunContext;
    }

    public RunSiteRecoveryActionRequest setActionRunContext(RunSiteRecoveryActionContext actionRunContext) {
        this.actionRunContext = actionRunContext;
        return this;
    }
}
