package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.jobStatistics.call.AddJobRunInfoRequest;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Declare job state at the start and at the end of a job run
 */
@Component(DeclareJobState.BEAN_NAME)
@Scope("prototype")
public class DeclareJobState extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public  static final String BEAN_NAME = "DeclareJobState";


    @Autowired
    private JobService jobService;

    @Autowired
    private JobStatisticsService jobStatisticsService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            // Both the execution start and the RUNNING status are written inside the same gr.write
            // call, after the execution has been read.
            gr.write(() -> {
                //mark run start
                jobExecutionService.startExecution(jobExecution);

                //set job to running
                jobService.updateStatus(jobRunContext.getJob(), Job.STATUS.RUNNING);
            });
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.DECLARE_JOB_STATE_ACTION_WEIGHT;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // analyzeJobExecution catches everything itself, so postRun reports success even when
            // the analysis or its updates failed.
            analyzeJobExecution(request.getContext());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.DECLARE_JOB_STATE_ACTION_WEIGHT;
    }

    /**
     * Analyze job execution, set its state, calculate metrics and send events about that
     *
     * @param jobRunContext job execution context
     */
    private void analyzeJobExecution(JobRunContext jobRunContext) {
        // Order matters. The state is calculated first, then persisted, then announced. The
        // notifications read the execution state that updateJobExecutionStructures stored. If any
        // earlier step throws, the later steps are skipped.
        try {
            //calculate final state of job-execution
            Pair<JobExecution.STATE, String> finalStateHolder =
                    calculateFinalJobExecutionState(
                            jobRunContext.getJobExecutionId(),
                            jobRunContext.getJobRunStatistics(),
                            jobRunContext.isStopped()
                    );

            //update data structures, mark finish of run
            updateJobExecutionStructures(
                    jobRunContext.getJobExecutionId(),
                    jobRunContext.getJobRunStatistics(),
                    finalStateHolder.getOne(),
                    jobRunContext.isScheduledRun(),
                    jobRunContext.getStoppedByInfo()
            );

            //send events about completion of job and their analysis
            sendJobFinishNotifications(
                    jobRunContext.getJobExecutionId(),
                    finalStateHolder.getTwo(),
                    jobRunContext.getStopReason()
            );
        } catch (Throwable t) {
            //do nothing, we want end job run in any case
            alerter.error(t);
        }
    }

    /**
     * Define state of job execution from data collected during run
     *
     * @param jobExecutionId  id of job execution
     * @param jobRunStatistics run metrics
     * @param stopped         true if job was stopped
     * @return pair of final definite job execution status and reason
     */
    private Pair<JobExecution.STATE, String> calculateFinalJobExecutionState(
            final Long jobExecutionId,
            final JobRunStatistics jobRunStatistics,
            final boolean stopped
    ) throws Exception {

        //collect final state tuples
        final ImmutablePair[] pair = new ImmutablePair[1];
        gr.read(() -> {
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            Job job = jobExecution.getJob();

            JobExecution.STATE finalState = null;
            String reason = StringUtils.EMPTY;

            //
            // if failed job action list is not empty -> there was an error
            // if stopped job action list is not empty -> there was an error and corresponding action is 'stop'
            // if run was stopped -> there was an error and corresponding action is 'stop'
            //

            List<String> failedJobActionList = jobRunStatistics.getFailedJobActions();
            List<String> stoppedJobActionList = jobRunStatistics.getStoppedJobActions();

            /*
            * A stopped WaitForFlashBootStop action does not mark the run as stopped
             * */
            if (!failedJobActionList.isEmpty()) {
                finalState = JobExecution.STATE.FAILED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.failed3", StringUtils.join(failedJobActionList, ","));
            } else if (stoppedJobActionList.stream().anyMatch(a -> !"WaitForFlashBootStop".equals(a)) ||
                            jobRunStatistics.isMainRunWasStopped()) {
                finalState = JobExecution.STATE.STOPPED;
                // When the main run was stopped, the stop5 reason wins even if stopped actions
                // were also recorded.
                reason = jobRunStatistics.isMainRunWasStopped() ?
                        Lang.get("services.jobrunner.job.action.execution.reason.stop5")
                        : Lang.get("services.jobrunner.job.action.execution.reason.stop4",StringUtils.join(stoppedJobActionList, ","));
            }

            // The per-step or site recovery analysis is reached only when no job action failed or
            // stopped.
            if (finalState == null) {
                Pair<JobExecution.STATE, String> result;
                if (job.isSiteRecovery()) {
                    result = resolveFinalStateForSiteRecovery(jobExecution, job.getActions(), stopped);
                } else {
                    result = resolveFinalState(
                            jobRunStatistics.getStepStates(),
                            jobRunStatistics.getPlannedJobObjectCount(),
                            stopped);
                }
                finalState = result.getOne();
                reason = result.getTwo();
            }

            pair[0] = new ImmutablePair(finalState, reason);
        });
        return pair[0];
    }

    /**
     * Update data structures according to job execution result
     *
     * @param jobExecutionId id of job execution
     * @param jobRunStatistics         run metrics
     * @param finalState     final definite job execution status
     * @param scheduledRun   true if this run was planned
     */
    private void updateJobExecutionStructures(
            final Long jobExecutionId,
            final JobRunStatistics jobRunStatistics,
            final JobExecution.STATE finalState,
            final boolean scheduledRun,
            final BasicAccountInfo stoppedByInfo
    ) throws Exception {
        gr.write(() -> {
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            Job job = jobExecution.getJob();

            //get job own time and datetime
            DateTime nowTz = job.getCurrentTimeInJobTz();

            //get server default time and datetime
            DateTime now = DatetimeUtils.getCurrentDatetime();

            //resolve real start time of job execution
            DateTime started = jobExecution.getStarted();
            // With no recorded start, the current server time is used, so the interval can still
            // be built. The warning below records this case.
            DateTime startTz = DatetimeUtils.toTimezone(started == null ? now : started, job.resolveTimezone());

            //define interval of moment between start end finish
            Interval runDuration = new Interval(startTz, nowTz);

            if (started == null) {
                alerter.l7warn("services.jobrunner.job.action.execution.start.read.fail");
            }

            //finish execution
            FinishJobExecutionRequest finishExecutionRequest = new FinishJobExecutionRequest()
                    .setJobExecution(jobExecution)
                    .setState(finalState)
                    .setStoppedByInfo(stoppedByInfo)
            ;
            // The execution is reassigned because the one returned by finishExecution is what the
            // summary statistics and run info below are built from.
            jobExecution = jobExecutionService.finishExecution(finishExecutionRequest);

            //synchronize run statistics with job execution steps
            synchronizeJobRunStatisticsWithJobExecution(jobExecution, jobRunStatistics, finalState);

            //calculate additional statistics (speed)
            JobDataCopyReport finalJobDataCopyReport = jobRunStatistics.getFinalJobDataCopyReport();
            // Speed is 0 when no final copy report exists.
            long speed = finalJobDataCopyReport == null ? 0 : finalJobDataCopyReport.getAverageSpeed();
            UpdateSummaryStatisticsRequest updateSummaryStatisticsRequest = new UpdateSummaryStatisticsRequest()
                    .setJobExecution(jobExecution)
                    .setDuration(runDuration.toDurationMillis())
                    .setSpeed(speed);
            JobExecutionSummary jobExecutionSummary = jobExecutionService.updateSummaryStatistics(updateSummaryStatisticsRequest);

            //write run statistics
            AddJobRunInfoRequest addJobRunInfoRequest = new AddJobRunInfoRequest()
                    .setJob(job)
                    .setStarted(startTz)
                    .setFinished(nowTz)
                    .setScheduledRun(scheduledRun)
                    .setStepStates(jobRunStatistics.getStepStates())
                    .setPlannedCount(jobRunStatistics.getPlannedJobObjectCount())
                    .setSpeed(speed)
                    .setDuration(runDuration.toDurationMillis())
                    .setDataTransferred(jobExecutionSummary.getDataTransferred())
                    .setDataTransferredUncompressed(jobExecutionSummary.getDataTransferredUncompressed())
                    .setLiveData(jobRunStatistics.getJobLiveDataCopyReports());


            jobStatisticsService.addJobRunInfo(addJobRunInfoRequest);

            // Every state other than STOPPED and FAILED, SUCCEEDED included, maps to
            // Job.STATUS.OK.
            Job.STATUS jobStatus;
            switch (finalState) {
                case STOPPED:
                    jobStatus = Job.STATUS.STOPPED;
                    break;
                case FAILED:
                    jobStatus = Job.STATUS.FAILED;
                    break;
                default:
                    jobStatus = Job.STATUS.OK;
                    break;
            }
            jobService.updateStatus(job, jobStatus);
        });
    }

    /**
     * Correct job execution state data after job run
     * There can be some situations which lead to inconsistency of states data in run statistics and job execution state
     *
     * @param jobExecution    updated job execution
     * @param jobRunStatistics       global run statistics
     * @param finalState      definite state of job execution
     * @throws JobExecutionStepServiceException if something went wrong
     */
    private void synchronizeJobRunStatisticsWithJobExecution(
            JobExecution jobExecution,
            JobRunStatistics jobRunStatistics,
            JobExecution.STATE finalState
    ) throws JobExecutionStepServiceException {
        // Steps are reconciled only for failed or stopped runs. After a successful run the steps
        // are left as they are.
        if (JobExecution.STATE.FAILED.equals(finalState) || JobExecution.STATE.STOPPED.equals(finalState)) {
            //there are uncompleted job-execution-structures

            //report the state of each step to the run statistics and finish its logical run
            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);
            // Each step's state is reported before its logical run is finished, so the statistics
            // reflect the state the step had at this point.
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                jobRunStatistics.reportJobObjectState(jobExecutionStep.getId(), jobExecutionStep.getState());
                jobExecutionStepService.finishLogicalStepRun(jobExecutionStep);
            }
        }
    }

    /**
     * Analyze results of job-object processing and defining final definite job execution status for job run
     *
     * @param stepStates map of job objects by status
     * @param plannedCount     planned amount of job objects
     * @param stopFlagIsSet    flag, indicating if the job was stopped
     * @return pair of job execution state and reason
     */
    private Pair<JobExecution.STATE, String> resolveFinalState(
            Map<JobExecutionStep.STATE, Integer> stepStates,
            int plannedCount,
            boolean stopFlagIsSet
    ) {

        // stepStates must hold an entry for each of these six states. A missing key unboxes null
        // in the comparisons below and throws NullPointerException.
        Integer failedCount = stepStates.get(JobExecutionStep.STATE.FAILED);
        Integer stoppedCount = stepStates.get(JobExecutionStep.STATE.STOPPED);
        Integer succeededCount = stepStates.get(JobExecutionStep.STATE.SUCCEEDED);
        Integer waitingCount = stepStates.get(JobExecutionStep.STATE.WAITING);
        Integer runningCount = stepStates.get(JobExecutionStep.STATE.RUNNING);
        Integer skippedCount = stepStates.get(JobExecutionStep.STATE.SKIPPED);

        alerter.l7info("services.jobrunner.job.action.execution.dump", new SerializationUtils.PrettyPrintingMap<>(stepStates).toString());

        JobExecution.STATE finalState;
        String reason;

        // Precedence runs as follows: any failed step, then any stopped step, then no step
        // succeeded, then steps left waiting or running, and otherwise success.
        if (failedCount > 0) {
            finalState = JobExecution.STATE.FAILED;
            reason = Lang.get("services.jobrunner.job.action.execution.reason.failed1", failedCount);
        } else if (stoppedCount > 0) {
            finalState = JobExecution.STATE.STOPPED;
            reason = Lang.get("services.jobrunner.job.action.execution.reason.stop1", stoppedCount);
        } else if (succeededCount == 0) {
            if (stopFlagIsSet) {
                finalState = JobExecution.STATE.STOPPED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.stop2");
            } else if (skippedCount == plannedCount) {
                finalState = JobExecution.STATE.SUCCEEDED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.success2");
            } else {
                finalState = JobExecution.STATE.FAILED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.failed2");
            }
        } else if (waitingCount > 0 || runningCount > 0) {
            if (stopFlagIsSet) {
                finalState = JobExecution.STATE.STOPPED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.stop3");
            } else {
                finalState = JobExecution.STATE.FAILED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.failed4");
            }
        } else {
            finalState = JobExecution.STATE.SUCCEEDED;
            reason = Lang.get("services.jobrunner.job.action.execution.reason.success1");
        }

        return new ImmutablePair(finalState, reason);
    }

    /**
     * Site recovery jobs are judged by their recorded action executions rather than by step
     * counts.
     */
    private Pair<JobExecution.STATE, String> resolveFinalStateForSiteRecovery(
            JobExecution jobExecution,
            List<SiteRecoveryAction> actions,
            boolean stopFlagIsSet
    ) throws SiteRecoveryActionExecutionServiceException {
        JobExecution.STATE finalState;
        String reason;

        SiteRecoveryActionExecution lastSiteRecoveryActionExecution =
                siteRecoveryActionExecutionService.getLastExecution(jobExecution);

        // Without any action execution, the run is STOPPED if the stop flag is set, and FAILED
        // otherwise.
        if (lastSiteRecoveryActionExecution != null) {

            List<SiteRecoveryActionExecution> siteRecoveryActionExecutions =
                    siteRecoveryActionExecutionService.getByJobExecution(jobExecution);

            // Any stopped action execution makes the whole run STOPPED, whatever the last action's
            // outcome was.
            boolean hasStoppedAction = false;
            for (SiteRecoveryActionExecution siteRecoveryActionExecution : siteRecoveryActionExecutions) {
                if (siteRecoveryActionExecution.getState().equals(SiteRecoveryActionExecution.STATE.STOPPED)) {
                    hasStoppedAction = true;
                    break;
                }
            }

            if (hasStoppedAction) {
                finalState = JobExecution.STATE.STOPPED;
                reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.stop2");
            } else {
                SiteRecoveryActionExecution.STATE lastState = lastSiteRecoveryActionExecution.getState();
                // The action position is used as an index into the job's action list, so it must
                // lie within that list's bounds.
                SiteRecoveryAction lastAction = actions.get(lastSiteRecoveryActionExecution.getActionPosition());
                // The job should be considered as failed only if
                // last executed action was failed and its error handling mode set as 'STOP'
                if (SiteRecoveryActionExecution.STATE.FAILED.equals(lastState)
                        && SiteRecoveryAction.ERROR_HANDLING_MODE.STOP.equals(lastAction.getErrorHandlingMode())) {
                    finalState = JobExecution.STATE.FAILED;
                    reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.failed2");
                } else {
                    finalState = JobExecution.STATE.SUCCEEDED;
                    // The success2 reason is used only when the last executed action was skipped.
                    reason = lastState == SiteRecoveryActionExecution.STATE.SKIPPED
                            ? Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.success2")
                            : Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.success1");
                }
            }
        } else {
            if (stopFlagIsSet){
                finalState = JobExecution.STATE.STOPPED;
                reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.stop1");
            } else {
                finalState = JobExecution.STATE.FAILED;
                reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.failed1");
            }
        }

        return new ImmutablePair(finalState, reason);
    }

    /**
     * Send jobs-related notifications, inform about execution result
     * @param jobExecutionId id of job execution
     * @param reason reason of definite state of job execution
     * @param stopReason reason of the external stop of job execution
     */
    private void sendJobFinishNotifications(
            final Long jobExecutionId,
            final String reason,
            final @N JobRunTask.STOP_REASON stopReason
    ) {
        try {
            // A one-element array carries the event out of the lambda, and the alarm is raised
            // after the read block ends.
            AbstractJobEvent[] event = new AbstractJobEvent[1];
            gr.read(() -> {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                Job job = jobExecution.getJob();

                //get job own time and datetime
                DateTime nowTz = job.getCurrentTimeInJobTz();

                //get server default time and datetime
                DateTime now = DatetimeUtils.getCurrentDatetime();

                //resolve real start time of job execution
                DateTime started = jobExecution.getStarted();
                // The start fallback matches updateJobExecutionStructures, so timeSpent is
                // measured the same way.
                DateTime startTz = DatetimeUtils.toTimezone(started == null ? now : started, job.resolveTimezone());
                int timeSpent = Seconds.secondsBetween(startTz, nowTz).getSeconds();
                JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                // The switch uses the state stored by finishExecution, not the calculated pair.
                // Any other state throws, and the catch below means no event is sent.
                switch (jobExecution.getState()) {
                    case STOPPED:
                        event[0] = new JobExecutionStoppedEvent(job, reason, stopReason, timeSpent, jobExecution.getId(), descriptor);
                        break;
                    case FAILED:
                        event[0] = new JobExecutionFailedEvent(job, reason, timeSpent, jobExecution.getId(), descriptor);
                        break;
                    case SUCCEEDED:
                        event[0] = new JobExecutionSucceededEvent(job, reason, timeSpent, jobExecution.getId(), descriptor);
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported job execution state" + jobExecution.getState());
                }
            });
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);
        } catch (Throwable t) {
            //do nothing, if we cannot to do notifications, it may be not such terrible, as fail of job execution
            alerter.error(t);
        }
    }

}
