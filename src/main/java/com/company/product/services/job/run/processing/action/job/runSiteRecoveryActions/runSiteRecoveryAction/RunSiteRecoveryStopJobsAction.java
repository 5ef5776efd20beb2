/*
 * Stops every job listed in a site-recovery "stop jobs" action and waits for each one to finish
 * stopping. For each job, run creates an item execution and asks JobExecutionService to stop the
 * job if it is running. It then starts a watcher thread that polls the job's status every five
 * seconds and reports the item as succeeded, stopped or failed. RunnerThreadManager counts the
 * watchers, and the outer finally waits for all of them before handleActionItemResults aggregates
 * the item outcomes.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.RunnerThreadManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoveryStopJobsAction extends AbstractRunSiteRecoveryAction {
    /**
     * Poll interval of the watcher threads in milliseconds; 5 * 1000 is five seconds.
     */
    private static final int WAITING_TIME_TO_CHECK_JOB_STATUS = 5 * 1000;

    /**
     * Progress added on each poll. With the five-second interval, an item has reported 2000 after
     * ten polls (fifty seconds).
     */
    private static final int INCREMENT_PROGRESS = 200;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        // Created for each run, so the finally below waits only for the watcher threads this call
        // started.
        RunnerThreadManager runnerThreadManager = new RunnerThreadManager();
        try {
            SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails =
                    request.getSiteRecoveryActionWithDetails().getSiteRecoveryRunStopJobActionDetails();
            ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);

            List<Long> jobIdList = siteRecoveryRunStopJobActionDetails.getJobs()
                    .stream()
                    .map(Job::getId)
                    .collect(Collectors.toList());
            // Built once from all the job ids and the action-level listener, and shared by every
            // item listener created below.
            final ProgressCalculator progressCalculator = new ProgressCalculator(jobIdList, actionExecutionPl);

            String actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(
                    request.getSiteRecoveryActionWithDetails());
            String stopReason = Lang.get("services.jobrunner.job.action.site.recovery.action.stop.job.reason");
            // Jobs are handled in the order the details list them. Each gets its own item
            // execution and watcher thread, so the waiting for several jobs happens in parallel.
            for (Job job : siteRecoveryRunStopJobActionDetails.getJobs()) {
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.stop.job.starting", job.getName());

                String jobVid = InventoryTypeService.toVid(job);
                SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;
                try {
                    siteRecoveryActionItemExecution = createSiteRecoveryActionItemExecution(
                            request.getSiteRecoveryActionExecution(),
                            jobVid,
                            job.getName()
                    );
                } catch (SiteRecoveryActionItemExecutionServiceException e) {
                    alerter.error(e);
                    // A failure to create an item execution ends the loop, so the jobs after this
                    // one get no item and are not stopped. Watchers already started are still
                    // waited for in finally.
                    break;
                }

                try {
                    ProgressListener actionItemExecutionPl = createActionItemExecutionProgressListener(
                            job.getId(),
                            siteRecoveryActionItemExecution,
                            progressCalculator);

                    // A stop seen here marks only this item as stopped and skips both stopping the
                    // job and starting a watcher. The loop continues, so each remaining job also
                    // gets a stopped item.
                    if (isStopped(request)) {
                        reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
                        continue;
                    }

                    // A job that is not running is not stopped again, but it still gets a watcher.
                    // That watcher's first poll, five seconds later, sees the job idle and reports
                    // success.
                    if (jobExecutionService.isRunningNow(job)) {
                        BasicAccountInfo accountInfo = realtimeReplicationJobService.getAccountSystemIfUserNotExist(
                                request.getJobRunContext().getInitiatedByInfo());

                        try {
                            // Stop the job as the initiating account (or the system account if it no longer exists)
                            runAsService.runAs(() -> jobExecutionService.stopJob(job,
                                    JobRunTask.STOP_TYPE.ALL,
                                    null,
                                    JobRunTask.STOP_REASON.SITE_RECOVERY_STOP_JOB_ACTION,
                                    stopReason), accountInfo);
                        } catch (JobExecutionServiceException e) {
                            // A failed stop request marks the item failed and no watcher is
                            // started for it.
                            alerter.error(e);
                            reportFailed(siteRecoveryActionItemExecution, actionItemExecutionPl);
                            continue;
                        }
                    } else {
                        alerter.l7info("services.jobrunner.job.action.site.recovery.action.stop.job.already.stopped", job.getName());
                    }

                    // The watcher runs as the job run context's account, which can differ from the
                    // account used for stopJob above. Each poll sleeps first, then reports
                    // progress, then checks the job and the stop flag, so success is reported only
                    // after at least one interval. Any Throwable, including an interrupt during
                    // the sleep, marks the item failed.
                    Runnable runnable = () -> runAsService.runAsNoException(() -> {
                        try {
                            int currentProgress = 0;
                            while (true) {
                                Thread.sleep(WAITING_TIME_TO_CHECK_JOB_STATUS);
                                currentProgress += INCREMENT_PROGRESS;
                                // Progress is capped one below PROGRESS_10000, so polling alone
                                // never reports the full value.
                                if (currentProgress >= CommonConstants.PROGRESS_10000) {
                                    currentProgress = CommonConstants.PROGRESS_10000 - 1;
                                }
                                actionItemExecutionPl.report(currentProgress);

                                if (!jobExecutionService.isRunningNow(job)) {
                                    reportSucceeded(siteRecoveryActionItemExecution, actionItemExecutionPl);
                                    break;
                                }

                                if (isStopped(request)) {
                                    reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
                                    break;
                                }
                            }
                        } catch (Throwable t1) {
                            alerter.error(t1);
                            reportFailed(siteRecoveryActionItemExecution, actionItemExecutionPl);
                        } finally {
                            // removeRunner sits in finally, so the count is released on every exit
                            // path of the watcher: success, stop and failure.
                            runnerThreadManager.removeRunner();
                        }
                    }, request.getJobRunContext().getAccountInfo());

                    Thread t = new Thread(runnable);
                    // The thread name holds the job id, the action name cut to its first 20
                    // characters, and the job name.
                    t.setName(Lang.get("services.jobrunner.job.action.site.recovery.action.stop.job.wait.thread.name",
                            job.getId(),
                            StringUtils.left(actionNameWithPosition, 20), // shorten to 20 characters
                            job.getName()));
                    // The runner is counted before the thread starts, so the thread cannot remove
                    // itself before it has been added.
                    runnerThreadManager.addRunner();
                    t.start();

                } catch (SiteRecoveryActionItemExecutionServiceException e) {
                    // A failure while creating the item's listener is logged and marks the item
                    // failed without a rethrow, and the loop moves on to the next job.
                    alerter.error(e);
                    if (siteRecoveryActionItemExecution != null) {
                        reportFailedNoException(siteRecoveryActionItemExecution);
                    }
                }
            }
        } finally {
            // Waits for every watcher that was started, even when the loop ended through break or
            // an exception.
            runnerThreadManager.waitForRunners();
        }

        return handleActionItemResults(request);
    }
}
