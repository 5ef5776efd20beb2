/*
 * Drives one site recovery action through three phases that share one request: main steps from the
 * strategy for the action's type, cleanups for the main steps that succeeded, then post steps.
 * Before any step runs, the request's action run context is filled with the action's objects and
 * with the replication job objects that getReplicationJobObjects finds for them one by one. The
 * outcome is decided only after all phases. An exception thrown by a main step comes first, then a
 * missing or failed last response, then a stopped one, and anything else succeeds. Prototype scope
 * gives each lookup of this bean a new instance.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs a failover or failback action: the action steps that the strategy of its type gives, with
 * the action's replicas and the replication job objects that made them. The main steps run in
 * order until one stops or fails; the steps that succeeded are cleaned up in reverse order, then
 * every post step runs.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RunSiteRecoveryAction extends AbstractRunSiteRecoveryAction {

    @Autowired
    private JobRunnerService jobRunnerService;

    @Autowired
    private JobService jobService;

    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    /**
     * Every exception inside, including one rethrown from a main step, is logged and turned into a
     * failed response through handleFailedAction.
     */
    @Override
    public RunSiteRecoveryActionResponse run(final RunSiteRecoveryActionRequest request) throws Exception {
        try {
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            List<? extends SourceObject> actionObjects = siteRecoveryActionService.getActionObjects(action);
            // With no action objects the strategy is never asked for steps: the job is notified
            // and the action counts as succeeded.
            if (actionObjects.isEmpty()) {
                notifyNoSourceObjects(request.getJobRunContext().getJob(), action);
                return handleSucceededAction(request);
            }

            SiteRecoveryActionRunStrategy actionRunStrategy = jobRunnerService.getSiteRecoveryActionRunStrategy(action.getType());
            GetSiteRecoveryActionActionsResponse actions = actionRunStrategy.getActions(request.getJobRunContext());
            List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions = actions.getMainRunActions();
            List<? extends SupportsPostSiteRecoveryActionRun> postRunActions = actions.getPostRunActions();

            // Only main steps that both succeeded and can clean up are kept here, in the order
            // they ran. The 5 is just the initial capacity.
            List<SupportsCleanupSiteRecoveryActionRun> succeededActionsThatNeedCleanup = new ArrayList<>(5);

            // Set once before the first main step, so main, cleanup and post steps all see the
            // same objects and job objects through the request.
            request.getActionRunContext()
                    .setActionObjects((List) actionObjects)
                    .setReplicationJobObjects(getReplicationJobObjects(actionObjects))
                    .setActivity(action.getActivity())
                    .setAction(action);

            RunSiteRecoveryActionResponse response = null;
            Exception mainError = null;
            // Example: for steps A (cleanup-capable), B and C, if B returns failed then C never
            // runs and only A is cleaned up. All post steps still run, and B's reason goes into
            // the failed result.
            for (SupportsMainSiteRecoveryActionRun mainAction : mainRunActions) {
                try {
                    response = mainAction.run(request);
                } catch (Exception e) {
                    // The exception is held rather than thrown, so that cleanups and post steps
                    // still run before it is rethrown.
                    mainError = e;
                    break;
                }
                if (response.isSucceeded() && mainAction instanceof SupportsCleanupSiteRecoveryActionRun) {
                    succeededActionsThatNeedCleanup.add((SupportsCleanupSiteRecoveryActionRun) mainAction);
                }
                // A stopped or failed response ends the main phase. The response kept from the
                // last step that ran decides the outcome later.
                if (response.isStopped() || response.isFailed()) {
                    break;
                }
            }

            // Cleanups run newest first, undoing the succeeded steps in reverse order. An
            // exception here goes straight to the outer catch, so later cleanups and all post
            // steps are skipped.
            for (int i = succeededActionsThatNeedCleanup.size() - 1; i >= 0; i--) {
                SupportsCleanupSiteRecoveryActionRun cleanupAction = succeededActionsThatNeedCleanup.get(i);
                DateTime start = DatetimeUtils.getCurrentDatetime();
                String targetName = CommonUtils.resolveClass(cleanupAction).getSimpleName();
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup", targetName);
                RunSiteRecoveryActionResponse responseCleanup = cleanupAction.runCleanupAfterMainRun(request);
                // Seconds.secondsBetween counts whole seconds, so a cleanup taking 1.9 s is logged
                // as 1.
                int secondsSpent = Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds();
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup.done", targetName, secondsSpent,
                        responseCleanup.getResult(),
                        responseCleanup.getReason() == null ? "" : Lang.get("common.reason", responseCleanup.getReason()));
            }

            // Post steps run whatever happened in the main phase, including after a main step
            // threw.
            for (SupportsPostSiteRecoveryActionRun postAction : postRunActions) {
                postAction.postRun(request);
            }
            if (mainError != null) {
                throw mainError;
            }

            // The response can be null here only when the strategy gave no main steps, because a
            // throwing first step was already rethrown above.
            if (response == null || response.isFailed()) {
                return handleFailedAction(request, response != null ? response.getReason()
                        : Lang.get("services.jobrunner.job.action.site.recovery.action.failed.no.response"));
            }
            if (response.isStopped()) {
                return handleStoppedAction(request);
            }
        } catch (Exception e) {
            alerter.error(e);
            return handleFailedAction(request, e);
        }
        // Reached only when the last response was neither failed nor stopped.
        return handleSucceededAction(request);
    }

    /**
     * The job object of the replication job whose target is the action object's replica, for each
     * action object that has one.
     */
    private List<JobObject> getReplicationJobObjects(final List<? extends SourceObject> actionObjects) {
        List<JobObject> jobObjects = new ArrayList<>();
        for (SourceObject actionObject : actionObjects) {
            try {
                // The action object's source vid is looked up as the target of replication jobs.
                List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[] { actionObject.getSourceVid() }, Job.TYPE.REPLICATION);
                if (sourceJobs.isEmpty()) {
                    // An object with no such job adds nothing, so the result can be shorter than
                    // actionObjects.
                    continue;
                }
                // Only the first matching job is used, even when several target the same vid.
                JobObject jobObject = jobService.getJobObjectFromTargetVid(sourceJobs.get(0), actionObject.getSourceVid());
                if (jobObject != null) {
                    jobObjects.add(jobObject);
                }
            } catch (Exception e) {
                // A lookup error for one object is logged and skipped, so the other objects are
                // still collected and the run goes on.
                alerter.error(e);
            }
        }
        return jobObjects;
    }
}
