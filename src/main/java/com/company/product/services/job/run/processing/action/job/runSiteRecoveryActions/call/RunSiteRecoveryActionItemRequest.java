/*
 * Carries everything the run of one site recovery action item needs, built up with chained setters
 * before the run starts. It holds job and action level data (job run context, action with details,
 * action context) next to item level data (the action object, its execution record, the item
 * context) and the two ordered lists of steps. Only the step lists have defaults; every other
 * reference stays null and the two flags stay false until set.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.Collections;
import java.util.List;

/**
 * What one item (action object) of a site recovery action runs with: the object, its steps, and
 * the contexts of the job, the action and the item. Every setter returns this.
 */
public class RunSiteRecoveryActionItemRequest {

    private JobRunContext jobRunContext;
    /**
     * Separate from the progress listener inside the item context; setting one does not set the
     * other.
     */
    private ProgressListener progressListener;
    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private SourceObject siteRecoveryObject;
    private SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;
    /**
     * Both flags default to false, so a request built without them describes an unplanned,
     * non-test run.
     */
    private boolean plannedFailover;
    private boolean testMode;
    /**
     * Action level context, kept apart from the per-item actionItemContext below.
     */
    private RunSiteRecoveryActionContext actionRunContext;
    private RunSiteRecoveryActionItemContext actionItemContext;
    /**
     * Both step lists start empty instead of null, so a request whose steps were never set can
     * still be iterated and simply runs no steps. The wildcard types accept lists of any subtype
     * of the step interfaces, but no step can be added through the getters.
     */
    private List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions = Collections.emptyList();
    private List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions = Collections.emptyList();

    public JobRunContext getJobRunContext() {
        return jobRunContext;
    }

    public RunSiteRecoveryActionItemRequest setJobRunContext(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RunSiteRecoveryActionItemRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }

    /**
     * The action object this item runs for.
     */
    public SourceObject getSiteRecoveryObject() {
        return siteRecoveryObject;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryObject(SourceObject siteRecoveryObject) {
        this.siteRecoveryObject = siteRecoveryObject;
        return this;
    }

    public SiteRecoveryActionItemExecution getSiteRecoveryActionItemExecution() {
        return siteRecoveryActionItemExecution;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryActionItemExecution(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution) {
        this.siteRecoveryActionItemExecution = siteRecoveryActionItemExecution;
        return this;
    }

    public boolean isPlannedFailover() {
        return plannedFailover;
    }

    public RunSiteRecoveryActionItemRequest setPlannedFailover(boolean plannedFailover) {
        this.plannedFailover = plannedFailover;
        return this;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public RunSiteRecoveryActionItemRequest setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    public RunSiteRecoveryActionContext getActionRunContext() {
        return actionRunContext;
    }

    public RunSiteRecoveryActionItemRequest setActionRunContext(RunSiteRecoveryActionContext actionRunContext) {
        this.actionRunContext = actionRunContext;
        return this;
    }

    public RunSiteRecoveryActionItemContext getActionItemContext() {
        return actionItemContext;
    }

    public RunSiteRecoveryActionItemRequest setActionItemContext(RunSiteRecoveryActionItemContext actionItemContext) {
        this.actionItemContext = actionItemContext;
        return this;
    }

    public List<? extends SupportsMainSiteRecoveryActionItemRun> getMainRunActions() {
        return mainRunActions;
    }

    /**
     * Replaces the whole list; the list passed in is kept as given, not copied.
     */
    public RunSiteRecoveryActionItemRequest setMainRunActions(List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions) {
        this.mainRunActions = mainRunActions;
        return this;
    }

    public List<? extends SupportsPostSiteRecoveryActionItemRun> getPostRunActions() {
        return postRunActions;
    }

    public RunSiteRecoveryActionItemRequest setPostRunActions(List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions) {
        this.postRunActions = postRunActions;
        return this;
    }
}
