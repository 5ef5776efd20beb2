/*
 * Gives each action type's runner the shared bookkeeping of a site recovery action. A subclass
 * runs its items, saves each item's state and progress through report and the reportX helpers, and
 * ends run by returning one of the handleX results. Each handler first saves the action's final
 * state on its execution record, and a success also sets the action's entry in the job-level
 * calculator to full. Saving goes through gr.write on a reattached copy and is skipped when the
 * record no longer exists; failures to save the action record are only logged.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for the runners of one site recovery action type. It keeps the action's execution record
 * (state and progress) and the records of its items, and turns the outcome into the response the
 * site recovery run goes on with.
 */
public abstract class AbstractRunSiteRecoveryAction implements ActionRun {

    /**
     * The progress scale used for both actions and items, the same 0 to 10000 range the job-level
     * ProgressCalculator clamps to.
     */
    private static final int FULL_PROGRESS = CommonConstants.PROGRESS_10000;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    public abstract RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception;

    // ------------------------------------------------------------------ outcome of the action

    protected RunSiteRecoveryActionResponse handleSucceededAction(RunSiteRecoveryActionRequest request) {
        // Success sets full progress in the job-level calculator and on the record, so the action
        // counts as complete in the job's average when its id was planned.
        finishActionExecution(request, SiteRecoveryActionExecution.STATE.SUCCEEDED, FULL_PROGRESS);
        return RunSiteRecoveryActionResponse.succeeded();
    }

    protected RunSiteRecoveryActionResponse handleStoppedAction(RunSiteRecoveryActionRequest request) {
        // Stopped and failed pass null progress, so the record and the job calculator keep the
        // last progress reported instead of jumping to full.
        finishActionExecution(request, SiteRecoveryActionExecution.STATE.STOPPED, null);
        return RunSiteRecoveryActionResponse.stopped();
    }

    protected RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, String reason) {
        finishActionExecution(request, SiteRecoveryActionExecution.STATE.FAILED, null);
        return RunSiteRecoveryActionResponse.failed(reason);
    }

    protected RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, Throwable t) {
        return handleFailedAction(request, Utils.getDescription(t));
    }

    /**
     * The event tells why the action failed; it is raised with the failure.
     */
    protected RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, BasicEvent event) {
        // Only an AbstractEvent supplies a title; for any other event the reason is null and only
        // the attached event explains the failure.
        String reason = event instanceof AbstractEvent ? ((AbstractEvent) event).getTitle() : null;
        return handleFailedAction(request, reason).setEvent(event);
    }

    /**
     * The action succeeded and ends the whole site recovery successfully.
     */
    protected RunSiteRecoveryActionResponse handleFinishedSiteRecovery(RunSiteRecoveryActionRequest request) {
        finishActionExecution(request, SiteRecoveryActionExecution.STATE.SUCCEEDED, FULL_PROGRESS);
        return RunSiteRecoveryActionResponse.finishedSiteRecovery();
    }

    /**
     * The action succeeded and ends the whole site recovery as failed.
     */
    protected RunSiteRecoveryActionResponse handleFailedSiteRecovery(RunSiteRecoveryActionRequest request) {
        // The action's own record is marked SUCCEEDED with full progress; only the response tells
        // the run to end as failed.
        finishActionExecution(request, SiteRecoveryActionExecution.STATE.SUCCEEDED, FULL_PROGRESS);
        return RunSiteRecoveryActionResponse.failedSiteRecovery()
                .setReason(Lang.get("services.jobrunner.job.action.site.recovery.action.failed.site.recovery"));
    }

    /**
     * The action succeeded and the run goes on with the action of the given uuid.
     */
    protected RunSiteRecoveryActionResponse handleJumpToSpecificAction(RunSiteRecoveryActionRequest request, String actionUuid) {
        finishActionExecution(request, SiteRecoveryActionExecution.STATE.SUCCEEDED, FULL_PROGRESS);
        // A jump records this action as succeeded with full progress, the same as
        // handleSucceededAction.
        return RunSiteRecoveryActionResponse.jumpToSpecificAction(actionUuid);
    }

    /**
     * The action's outcome from its items: failed when an item failed, stopped when an item
     * stopped, and succeeded otherwise.
     */
    protected RunSiteRecoveryActionResponse handleActionItemResults(RunSiteRecoveryActionRequest request) {
        try {
            // Reads the item records saved for this action's execution; an item without a record
            // does not count.
            List<SiteRecoveryActionItemExecution> items = siteRecoveryActionItemExecutionService
                    .getBySiteRecoveryActionExecution(request.getSiteRecoveryActionExecution());
            int failed = 0;
            boolean stopped = false;
            for (SiteRecoveryActionItemExecution item : items) {
                SiteRecoveryActionItemExecution localItem = gr.reattach(item);
                if (SiteRecoveryActionItemExecution.STATE.FAILED.equals(localItem.getState())) {
                    failed++;
                } else if (SiteRecoveryActionItemExecution.STATE.STOPPED.equals(localItem.getState())) {
                    stopped = true;
                }
            }
            // Failures win over stops. With 5 items of which 2 failed and 1 stopped, the action
            // fails with the counts 2 and 5 passed to the message.
            if (failed > 0) {
                return handleFailedAction(request,
                        Lang.get("services.jobrunner.job.action.site.recovery.action.items.failed", failed, items.size()));
            }
            // The action also counts as stopped when every item succeeded but the job or the stop
            // listener reports a stop.
            if (stopped || isStopped(request)) {
                return handleStoppedAction(request);
            }
            return handleSucceededAction(request);
        } catch (Exception e) {
            // Any error, including one from reading the items, is logged and makes the action fail
            // with the error's description.
            alerter.error(e);
            return handleFailedAction(request, e);
        }
    }

    protected boolean isStopped(RunSiteRecoveryActionRequest request) {
        // Either source is enough; a request without a stop listener relies on the job run context
        // alone.
        return request.getJobRunContext().isStoppedOrScheduleEndTimeNotInLimits()
                || (request.getStopListener() != null && request.getStopListener().isStopped());
    }

    /**
     * Raised when an action has no objects to run for; the action then counts as succeeded.
     */
    protected void notifyNoSourceObjects(Job job, SiteRecoveryAction action) {
        alerter.l7warn("services.jobrunner.job.action.site.recovery.action.no.objects", job.getName(), action.getName());
    }

    // ------------------------------------------------------------------ progress

    /**
     * The action's own progress (0 to 10000): it is kept on the action's execution record and
     * counts toward the progress of the whole site recovery job.
     */
    protected ProgressListener createActionExecutionProgressListener(RunSiteRecoveryActionRequest request) {
        SiteRecoveryActionExecution actionExecution = request.getSiteRecoveryActionExecution();
        ProgressCalculator jobProgressCalculator = request.getProgressCalculator();
        Long actionId = request.getSiteRecoveryActionWithDetails().getId();
        // Every report goes to the job-level calculator, when the request has one, and to the
        // action's record. The null state leaves the record's state and finish time untouched.
        return ProgressListener.createHighPrecision(0, FULL_PROGRESS, progress -> {
            if (jobProgressCalculator != null) {
                jobProgressCalculator.reportActionProgress(actionId, progress);
            }
            saveActionExecution(actionExecution, null, progress);
        });
    }

    protected void reportProgress(RunSiteRecoveryActionRequest request, int progress) {
        // Builds a new listener for each call and reports through it, so the value takes the same
        // path as the listener's own reports.
        createActionExecutionProgressListener(request).report(progress);
    }

    /**
     * An item's progress (0 to 10000): it is kept on the item's execution record and counts toward
     * the action's progress.
     */
    protected ProgressListener createActionItemExecutionProgressListener(Long itemId, SiteRecoveryActionItemExecution itemExecution,
                                                                         com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator progressCalculator) {
        // This calculator is the item-level one from the runSiteRecoveryAction.progress package,
        // written out in full because its simple name clashes with the imported job-level
        // ProgressCalculator. A failed save is caught inside the callback and only logged, so the
        // checked exception does not escape the report.
        return ProgressListener.createHighPrecision(0, FULL_PROGRESS, progress -> {
            progressCalculator.reportItemProgress(itemId, progress);
            try {
                report(itemExecution, progress, null);
            } catch (SiteRecoveryActionItemExecutionServiceException e) {
                alerter.error(e);
            }
        });
    }

    // ------------------------------------------------------------------ items

    /**
     * A new item execution in RUNNING state, placed after the items the action already has.
     */
    protected SiteRecoveryActionItemExecution createSiteRecoveryActionItemExecution(SiteRecoveryActionExecution actionExecution,
                                                                                    String itemVid, String itemName)
            throws SiteRecoveryActionItemExecutionServiceException {
        // The new item's position is the number of items already recorded: with 3 records, the new
        // one gets position 3.
        int position = siteRecoveryActionItemExecutionService.getBySiteRecoveryActionExecution(actionExecution).size();
        return siteRecoveryActionItemExecutionService.create(actionExecution, itemVid, itemName, position,
                SiteRecoveryActionItemExecution.STATE.RUNNING);
    }

    protected void reportRunning(SiteRecoveryActionItemExecution itemExecution) throws SiteRecoveryActionItemExecutionServiceException {
        // Resets the record's progress to 0; RUNNING sets no finish time.
        report(itemExecution, 0, SiteRecoveryActionItemExecution.STATE.RUNNING);
    }

    protected void reportSucceeded(SiteRecoveryActionItemExecution itemExecution, ProgressListener progressListener)
            throws SiteRecoveryActionItemExecutionServiceException {
        // The listener gets full progress before the record is saved, so whatever it feeds also
        // sees the item as complete.
        progressListener.report(FULL_PROGRESS);
        report(itemExecution, FULL_PROGRESS, SiteRecoveryActionItemExecution.STATE.SUCCEEDED);
    }

    /**
     * The item keeps the progress last reported to the listener.
     */
    protected void reportFailed(SiteRecoveryActionItemExecution itemExecution, ProgressListener progressListener)
            throws SiteRecoveryActionItemExecutionServiceException {
        report(itemExecution, progressListener.getCurrentProgress(), SiteRecoveryActionItemExecution.STATE.FAILED);
    }

    protected void reportStopped(SiteRecoveryActionItemExecution itemExecution, ProgressListener progressListener)
            throws SiteRecoveryActionItemExecutionServiceException {
        report(itemExecution, progressListener.getCurrentProgress(), SiteRecoveryActionItemExecution.STATE.STOPPED);
    }

    /**
     * Like reportFailed, for callers with nowhere to pass an error to: a failure is only logged.
     */
    protected void reportFailedNoException(SiteRecoveryActionItemExecution itemExecution) {
        try {
            // Null progress keeps whatever progress the record already has.
            report(itemExecution, null, SiteRecoveryActionItemExecution.STATE.FAILED);
        } catch (SiteRecoveryActionItemExecutionServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Saves the item's progress and state; a null leaves the value as it is. A final state also
     * records the finish time.
     */
    protected void report(SiteRecoveryActionItemExecution itemExecution, Integer progress, SiteRecoveryActionItemExecution.STATE state)
            throws SiteRecoveryActionItemExecutionServiceException {
        try {
            gr.write(() -> {
                SiteRecoveryActionItemExecution localItem = gr.reattach(itemExecution);
                if (localItem == null) {
                    // When reattach gives null, nothing is saved and no exception is raised.
                    return;
                }
                if (progress != null) {
                    localItem.setProgress(progress);
                }
                if (state != null) {
                    localItem.setState(state);
                    // Every state but RUNNING is treated as final, so STOPPED, FAILED and
                    // SUCCEEDED all record the finish time.
                    if (SiteRecoveryActionItemExecution.STATE.RUNNING != state) {
                        localItem.setFinished(DatetimeUtils.getCurrentDatetime());
                    }
                }
                gr.save(localItem);
            });
        } catch (Exception e) {
            // Any failure inside the write, checked or not, reaches the caller wrapped in the
            // service exception.
            throw new SiteRecoveryActionItemExecutionServiceException(e);
        }
    }

    // ------------------------------------------------------------------ action execution record

    private void finishActionExecution(RunSiteRecoveryActionRequest request, SiteRecoveryActionExecution.STATE state, Integer progress) {
        // Null progress leaves the job-level calculator's entry as it was; a request without a
        // calculator is accepted.
        if (progress != null && request.getProgressCalculator() != null) {
            request.getProgressCalculator().reportActionProgress(request.getSiteRecoveryActionWithDetails().getId(), progress);
        }
        saveActionExecution(request.getSiteRecoveryActionExecution(), state, progress);
    }

    private void saveActionExecution(SiteRecoveryActionExecution actionExecution, SiteRecoveryActionExecution.STATE state, Integer progress) {
        // A request without an execution record still gets its response; only the saving is
        // skipped.
        if (actionExecution == null) {
            return;
        }
        try {
            gr.write(() -> {
                SiteRecoveryActionExecution localExecution = gr.reattach(actionExecution);
                if (localExecution == null) {
                    return;
                }
                if (progress != null) {
                    localExecution.setProgress(progress);
                }
                if (state != null) {
                    localExecution.setState(state);
                    // Unlike report for items, any non-null state sets the finish time here; the
                    // progress listener path passes a null state, so it never does.
                    localExecution.setFinished(DatetimeUtils.getCurrentDatetime());
                }
                gr.save(localExecution);
            });
        } catch (Exception e) {
            // Save errors are only logged, so the handlers still return their response when the
            // record could not be written.
            alerter.error(e);
        }
    }

}
