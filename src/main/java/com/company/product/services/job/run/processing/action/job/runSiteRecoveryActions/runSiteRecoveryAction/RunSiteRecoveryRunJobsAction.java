/*
 * Runs every job listed in a site recovery action's run/stop details and waits for each to reach a
 * result. For each job it creates an action item execution and queues a run unless one is already
 * going. It then starts a watcher thread that polls every five seconds, reports progress and marks
 * the item succeeded, stopped or failed. Watchers share two synchronized verdict lists and a
 * RunnerThreadManager with run. Once all watchers are awaited, run raises one alarm event per
 * non-empty list and returns the combined item results.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr13;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr14;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.RunnerThreadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoveryRunJobsAction extends AbstractRunSiteRecoveryAction {
    /**
     * Poll interval for watcher threads, in milliseconds; each watcher sleeps this long before its
     * first check too, so even a job that ends at once is seen only after five seconds.
     */
    private static final int WAITING_TIME_TO_CHECK_JOB_STATUS = 5000;  // ms

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        // Each watcher is counted by addRunner before it starts and uncounted by removeRunner in
        // its own finally block, pairing with waitForRunners in the outer finally.
        RunnerThreadManager runnerThreadManager = new RunnerThreadManager();

        // Synchronized because several watcher threads append at once; holds failures whose reason
        // text comes from the execution's error alarms and is read only after waitForRunners.
        List<RunSiteRecoveryActionResponse.Verdict> verdictsSr13 = Collections.synchronizedList(new ArrayList<>());
        // Holds verdicts for jobs whose last execution was stopped, each carrying the login of the
        // user who stopped it.
        List<RunSiteRecoveryActionResponse.Verdict> verdictsSr14 = Collections.synchronizedList(new ArrayList<>());

        try {
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
            SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails = siteRecoveryAction.getSiteRecoveryRunStopJobActionDetails();

            JobRunContext jobRunContext = request.getJobRunContext();
            boolean scheduled = jobRunContext.isScheduledRun();

            ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);

            List<Long> jobIdList = siteRecoveryRunStopJobActionDetails.getJobs().stream()
                    .map(Job::getId).collect(Collectors.toList());
            // The calculator is given every job id up front; each job's item listener is later
            // built with its job id and this calculator.
            ProgressCalculator progressCalculator = new ProgressCalculator(jobIdList, actionExecutionPl);

            String actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(request.getSiteRecoveryActionWithDetails());
            // The current job execution supplies the site recovery run type and failover type;
            // both are converted once and copied onto every site recovery job queued below.
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            JobRunTask.SITE_RECOVERY_RUN_TYPE currentSiteRecoveryRunType = DtoHelperService.convertTo(JobRunTask.SITE_RECOVERY_RUN_TYPE.class, jobExecution.getSiteRecoveryRunType());
            JobRunTask.FAILOVER_TYPE currentFailoverType = DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, jobExecution.getFailoverType());

            for (Job job : siteRecoveryRunStopJobActionDetails.getJobs()) {
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.run.job.starting", job.getName());

                String jobVid = InventoryTypeService.toVid(job);

                SiteRecoveryActionItemExecution siteRecoveryActionItemExecution = null;
                try {
                    // If an item execution cannot be created, break abandons this and all later
                    // jobs, yet watchers already started are still awaited in the finally block.
                    siteRecoveryActionItemExecution = createSiteRecoveryActionItemExecution(request.getSiteRecoveryActionExecution(), jobVid, job.getName());
                } catch (SiteRecoveryActionItemExecutionServiceException e) {
                    alerter.error(e);
                    break;
                }

                try {
                    ProgressListener actionItemExecutionPl = createActionItemExecutionProgressListener(job.getId(), siteRecoveryActionItemExecution, progressCalculator);
                    // A stop request seen before queueing marks this item stopped without running
                    // the job; continue then reaches the next job, which is marked stopped the
                    // same way.
                    if (isStopped(request)) {
                        reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
                        continue;
                    }

                    // An already running job is not queued again; the watcher below simply follows
                    // the run in progress.
                    if (!jobExecutionService.isRunningNow(job)) {
                        try {
                            JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = null;
                            JobRunTask.FAILOVER_TYPE failoverType = null;
                            JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = null;
                            Integer recoveryTimeObjective = null;
                            // Only site recovery jobs receive the run type, failover type and
                            // recovery time objective settings; other jobs are queued with these
                            // left null.
                            if (job.isSiteRecovery()) {
                                siteRecoveryRunType = currentSiteRecoveryRunType;
                                failoverType = currentFailoverType;
                                recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, job.getJobOptions().getRecoveryTimeObjectiveType());
                                recoveryTimeObjective = job.getJobOptions().getRecoveryTimeObjective();
                            }

                            // The run is queued as the system account, keeping the initiator from
                            // the context and the scheduled flag, and covers RUN_TYPE.ALL.
                            jobExecutionService.queueJobRun(new QueueJobRunRequest(
                                    job,
                                    BasicAccountInfo.createSystem(),
                                    jobRunContext.getInitiatedByInfo(),
                                    null,
                                    scheduled,
                                    JobRunTask.RUN_TYPE.ALL,
                                    null,
                                    null,
                                    null,
                                    siteRecoveryRunType,
                                    recoveryTimeObjectiveType,
                                    recoveryTimeObjective,
                                    failoverType,
                                    null,
                                    null,
                                    null,
                                    false
                            ));
                        } catch (JobExecutionServiceException e) {
                            alerter.error(e);

                            // When queueing fails, the item is marked failed and no watcher is
                            // started for this job.
                            reportFailed(siteRecoveryActionItemExecution, actionExecutionPl);
                            continue;
                        }
                    } else {
                        alerter.l7info("services.jobrunner.job.action.site.recovery.action.run.job.already.running", job.getName());
                    }

                    // An effectively final copy is needed because the lambda cannot capture a
                    // variable assigned inside the try block.
                    SiteRecoveryActionItemExecution finalSiteRecoveryActionItemExecution = siteRecoveryActionItemExecution;
                    Runnable runnable = () -> {
                        // The watcher runs under the account info of the current job run context.
                        runAsService.runAsNoException(() -> {
                            try {
                                while (true) {
                                    Thread.sleep(WAITING_TIME_TO_CHECK_JOB_STATUS);

                                    reportProgress(actionItemExecutionPl, job);

                                    // While the job is still running, only a stop request or a
                                    // real-time replication job with all VMs in RTR state ends the
                                    // loop; any other running job keeps being polled.
                                    if (jobExecutionService.isRunningNow(job)) {
                                        if (!isStopped(request)) {
                                            if (Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType()) && jobExecutionService.isRunningNowWithAllVmsInRtrState(job)) {
                                                // Real-time replication jobs keep running
                                                // indefinitely, so reaching all VMs in RTR state
                                                // counts as success.
                                                reportSucceeded(finalSiteRecoveryActionItemExecution, actionItemExecutionPl);
                                                break;
                                            }
                                        } else {
                                            // A stop request while the job runs only marks the
                                            // item stopped; nothing here stops the job itself.
                                            reportStopped(finalSiteRecoveryActionItemExecution, actionExecutionPl);
                                            break;
                                        }
                                    } else {
                                        // Once the job is no longer running, the outcome comes
                                        // from its last non-skipped execution; if that is null,
                                        // the call below throws and the Throwable handler marks
                                        // the item failed.
                                        JobExecution lastExecution = jobExecutionService.getLastExecutionWithoutSkipped(job);
                                        if (lastExecution.isSucceeded()) {
                                            reportSucceeded(finalSiteRecoveryActionItemExecution, actionItemExecutionPl);
                                        } else if (lastExecution.getState().equals(JobExecution.STATE.STOPPED)) {
                                            // The stopping user's login fills both the localized
                                            // verdict message and the verdict's stoppedBy field.
                                            User stoppedByUser = authenticationInfoService.getUserById(lastExecution.getStoppedByUserId());
                                            RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(
                                                    job.getName(), Lang.get("event.site.recovery.action.item.processing.job.stopped", stoppedByUser.getLogin())
                                            );
                                            verdict.setStoppedBy(stoppedByUser.getLogin());
                                            verdictsSr14.add(verdict);
                                            reportFailed(finalSiteRecoveryActionItemExecution, actionExecutionPl);
                                        } else {
                                            StringBuilder reason = collectFailureReasons(lastExecution);
                                            verdictsSr13.add(new RunSiteRecoveryActionResponse.Verdict(job.getName(), reason.toString()));
                                            reportFailed(finalSiteRecoveryActionItemExecution, actionExecutionPl);
                                        }

                                        // Every finished-job branch ends the loop, so each watcher
                                        // reports exactly one final state.
                                        break;
                                    }
                                }
                            } catch (Throwable t) {
                                // Any error, including an InterruptedException from the sleep,
                                // ends the watcher and marks the item failed.
                                alerter.error(t);
                                reportFailed(finalSiteRecoveryActionItemExecution, actionExecutionPl);
                            } finally {
                                // Runs on every exit path, so waitForRunners is never left
                                // counting a watcher that has ended.
                                runnerThreadManager.removeRunner();
                            }
                        }, jobRunContext.getAccountInfo());
                    };

                    Thread t = new Thread(runnable);
                    // The name comes from a localized template with the job id, at most the first
                    // 20 characters of the action name with position, and the job name; a
                    // 30-character action name keeps only its first 20.
                    t.setName(Lang.get(
                            "services.jobrunner.job.action.site.recovery.action.run.job.wait.thread.name",
                            job.getId(),
                            StringUtils.left(actionNameWithPosition, 20),
                            job.getName()
                    ));
                    // Counted before start so a watcher that finishes quickly cannot call
                    // removeRunner before it was added.
                    runnerThreadManager.addRunner();
                    t.start();
                } catch (SiteRecoveryActionItemExecutionServiceException e) {
                    alerter.error(e);
                    if (siteRecoveryActionItemExecution != null) {
                        // Marks the item failed via the no-exception variant, so a second failure
                        // while reporting does not escape into the loop.
                        reportFailedNoException(siteRecoveryActionItemExecution);
                    }
                }
            }
        } finally {
            // Reached even if the loop throws, so the verdict lists are read only after this wait.
            runnerThreadManager.waitForRunners();
        }

        // All SR13 verdicts go into one alarm, raised against the action's owning job after it is
        // reattached.
        if (verdictsSr13.size() > 0) {
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
            Job job = gr.reattach(siteRecoveryAction.getJob());
            AbstractJobEvent event = new AlarmSr13(job, siteRecoveryAction, verdictsSr13);
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
        }

        // Stopped-job verdicts likewise go into a single SR14 alarm.
        if (verdictsSr14.size() > 0) {
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
            Job job = gr.reattach(siteRecoveryAction.getJob());
            AbstractJobEvent event = new AlarmSr14(job, siteRecoveryAction, verdictsSr14);
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
        }

        // The response is built from the stored item results, not from the verdict lists.
        return handleActionItemResults(request);
    }

    /**
     * Fetches at most ten error-severity alarms of the given execution, starting at offset zero,
     * and joins their texts with a trailing newline each; two alarms "A" and "B" give "A\nB\n",
     * and none gives an empty builder.
     */
    private StringBuilder collectFailureReasons(JobExecution lastExecution) throws EventServiceException {
        AlarmsJobSnapshotDto alarmsJobSnapshotDto = eventDataMiningService.getJobAlarms(
                lastExecution.getJob().getId(), PlatformEventConstants.SEVERITY.ERROR, null, 0, 10, lastExecution.getId()
        );

        StringBuilder reason = new StringBuilder();
        // A null alarm list is treated the same as an empty one.
        if (alarmsJobSnapshotDto.getAlarms() != null && alarmsJobSnapshotDto.getAlarms().size() > 0) {
            for (EventDto event : alarmsJobSnapshotDto.getAlarms()) {
                reason.append(event.getText()).append("\n");
            }
        }
        return reason;
    }

    /**
     * Reads the progress of the job's last non-skipped execution; with no execution yet nothing is
     * reported, and service errors are logged rather than thrown so the watcher keeps polling.
     */
    private void reportProgress(ProgressListener actionItemExecutionPl, Job job) {
        try {
            JobExecution jobExecution = jobExecutionService.getLastExecutionWithoutSkipped(job);
            if (jobExecution == null) {
                return;
            }
            JobExecutionSummary jobExecutionSummary = jobExecution.getSummary();
            actionItemExecutionPl.report(jobExecutionSummary.getProgress());
        } catch (JobExecutionServiceException e) {
            alerter.error(e);
        }
    }
}
