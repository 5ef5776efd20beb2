/*
 * Runs a real-time site recovery action by driving the pluggable steps that a strategy supplies
 * for the action's type. The action's source objects are loaded first; with none, the action
 * succeeds at once. Otherwise the objects, their parent real-time replication job objects, the
 * activity and the action are stored in the shared action run context. Main steps then run in
 * order until one fails, stops or throws. Successful steps that support cleanup are undone in
 * reverse, every post-run step runs, and the outcome becomes a failed, stopped or succeeded
 * response. The prototype scope gives each injection or lookup its own instance.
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

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RunSiteRecoveryRealtimeAction extends AbstractRunSiteRecoveryAction {

    @Autowired
    private JobRunnerService jobRunnerService;

    @Autowired
    private JobService jobService;

    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Override
    public RunSiteRecoveryActionResponse run(final RunSiteRecoveryActionRequest request) throws Exception {
        try {
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            List<? extends SourceObject> actionObjects = siteRecoveryActionService.getActionObjects(action);
            // With no source objects, the strategy is never fetched and no main steps run; a
            // notice is raised and the action counts as succeeded.
            if (actionObjects.isEmpty()) {
                notifyNoSourceObjects(request.getJobRunContext().getJob(), action);
                return handleSucceededAction(request);
            }

            SiteRecoveryActionRunStrategy actionRunStrategy = jobRunnerService.getSiteRecoveryActionRunStrategy(action.getType());
            GetSiteRecoveryActionActionsResponse siteRecoveryActionResponse = actionRunStrategy.getActions(request.getJobRunContext());
            List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions = siteRecoveryActionResponse.getMainRunActions();
            List<? extends SupportsPostSiteRecoveryActionRun> postRunActions = siteRecoveryActionResponse.getPostRunActions();

            // Holds, in run order, the main steps that succeeded and can undo their work; only
            // these are cleaned up later.
            List<SupportsCleanupSiteRecoveryActionRun> successfullyRunActionsThatNeedCleanup = new ArrayList<>(5);

            List<JobObject> realtimeReplicationJobObjects = getRealtimeReplicationJobObjects(actionObjects);

            // The context is filled before any main step runs, so every step reads the same
            // objects, job objects, activity and action from it.
            request.getActionRunContext()
                    .setActionObjects((List) actionObjects)
                    .setRealtimeReplicationJobObjects(realtimeReplicationJobObjects)
                    .setActivity(action.getActivity())
                    .setAction(action);
            RunSiteRecoveryActionResponse response = null;
            Exception mainError = null;
            // A thrown error is kept in mainError and stops the loop, so cleanup and post-run
            // still happen before it is rethrown. A step that returns stopped or failed also ends
            // the loop, after being recorded for cleanup if it succeeded.
            for (SupportsMainSiteRecoveryActionRun mainAction : mainRunActions) {
                try {
                    response = mainAction.run(request);
                } catch (Exception e) {
                    mainError = e;
                    break;
                }
                if (response.isSucceeded() && mainAction instanceof SupportsCleanupSiteRecoveryActionRun) {
                    successfullyRunActionsThatNeedCleanup.add((SupportsCleanupSiteRecoveryActionRun) mainAction);
                }
                if (response.isStopped() || response.isFailed()) {
                    break;
                }
            }

            // do cleanup - in reversed order
            for (int i = successfullyRunActionsThatNeedCleanup.size() - 1; i >= 0; i--) {
                SupportsCleanupSiteRecoveryActionRun cleanupAction = successfullyRunActionsThatNeedCleanup.get(i);
                DateTime start = DatetimeUtils.getCurrentDatetime();
                String targetName = CommonUtils.resolveClass(cleanupAction).getSimpleName();
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup", targetName);
                RunSiteRecoveryActionResponse responseCleanup = cleanupAction.runCleanupAfterMainRun(request);
                DateTime end = DatetimeUtils.getCurrentDatetime();
                // Whole seconds between the two timestamps, logged with the cleanup's result and,
                // when present, its reason.
                int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup.done", targetName, secondsSpent, responseCleanup.getResult(),
                        responseCleanup.getReason() == null ? "" : Lang.get("common.reason", responseCleanup.getReason()));
            }

            // do post run
            for (SupportsPostSiteRecoveryActionRun postAction : postRunActions) {
                postAction.postRun(request);
            }
            // The rethrown error reaches the outer catch and becomes a failed response; any
            // earlier response is ignored.
            if (mainError != null) {
                throw mainError;
            }

            // A null response, which happens when the strategy supplies no main steps, fails the
            // action with a no-response message.
            if (isActionFailed(response)) {
                return handleFailedAction(request, response != null ? response.getReason() : Lang.get("services.jobrunner.job.action.site.recovery.action.failed.no.response"));
            }
            if (response.isStopped()) {
                return handleStoppedAction(request);
            }
        } catch (Exception e) {
            alerter.error(e);
            return handleFailedAction(request, e);
        }
        return handleSucceededAction(request);
    }

    /**
     * Finds real-time replication jobs targeting the object's source vid and takes the job object
     * for that vid from the first one. Returns null when there is no such job or on any error,
     * which is logged.
     */
    private JobObject getParentJobObject(final SourceObject actionObject) {
        try {
            List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[] { actionObject.getSourceVid() }, Job.TYPE.REAL_TIME_REPLICATION);
            if (sourceJobs.size() <= 0) {
                return null;
            }

            Job job = sourceJobs.get(0);
            return jobService.getJobObjectFromTargetVid(job, actionObject.getSourceVid());
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Objects without a parent job object are skipped, so the result can be shorter than the input
     * and is not index-aligned with it; e.g. three objects, one unreplicated, give two job
     * objects.
     */
    private List<JobObject> getRealtimeReplicationJobObjects(final List<? extends SourceObject> actionObjects) {
        List<JobObject> jobObjects = new ArrayList<>();
        try {
            for (SourceObject actionObject : actionObjects) {
                JobObject jobObject = getParentJobObject(actionObject);
                if (jobObject != null) {
                    jobObjects.add(jobObject);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return jobObjects;
    }

    /**
     * A missing response is treated as a failure, the same as an explicit failed result.
     */
    private boolean isActionFailed(final RunSiteRecoveryActionResponse response) {
        return response == null || response.isFailed();
    }

}
