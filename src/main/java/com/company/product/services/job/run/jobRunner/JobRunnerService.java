/*
 * Runs one job on the calling thread and tracks it so that other threads can stop it, message it
 * or read its live state. start registers a JobRunContext under the caller's thread id, takes the
 * main run and post run action lists from the strategy registered for the job's type and
 * hypervisor type, and runs them in order, giving each action a slice of the progress range sized
 * by its weight and reporting progress to the job execution after each one. stop, postMessage,
 * getLiveJobRunStatistics and getCurrentActionName receive a Thread, find its context in the same
 * map and hold that map's monitor while they work, so they only reach a job while its start call
 * is still active. Stopping sets flags on the context, stops the current action, wakes a pending
 * retry wait through the context's sleep lock and cancels waiting transporter load requests.
 * Strategies are registered once per key into synchronized maps, and registering a key twice
 * throws.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionPartialStoppingEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionPostingMessageEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppingEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionResponse;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.SetJobProgress;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.events.JobActionFailedEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This service is responsible for running jobs (including site recovery): it runs the main run and post run
 * actions of a job, reports progress to the job execution and handles stop requests and messages.
 */
@Service
public class JobRunnerService {

    /**
     * Shared by every run: start sets a log prefix and job info on it before the first log line
     * and resets both in its finally block, and stop sets and resets job info around its own work.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Reattaches the execution and the job, loads the schedule, and wraps the read in
     * printJobInfo.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Only runStopSequence uses it, to cancel waiting transporter load requests at the end of
     * every stop.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Runs the stop and message handling under the account held in the target thread's context.
     */
    @Autowired
    private RunAsService runAsService;

    /**
     * Receives every progress report that reportExecutionProgress builds, whether from the run
     * loops or from action progress listeners.
     */
    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Supplies the retry count and retry interval, which are read once at the start of each run.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Builds the job type descriptor attached to stopping, partial stopping and message events.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    // job run strategies keyed by job type and hypervisor type
    private final Map<String, JobRunStrategy> jobStrategyMap = Collections.synchronizedMap(new HashMap<>());

    // job object run strategies keyed by job type and hypervisor type
    private final Map<String, JobObjectRunStrategy> jobObjectStrategyMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Filled by register and read by getSiteRecoveryActionItemRunStrategy; a duplicate action type
     * is rejected and an unknown one throws on lookup.
     */
    private final Map<SiteRecoveryAction.TYPE, SiteRecoveryActionItemRunStrategy> siteRecoveryActionItemStrategyMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Filled by registerAction and read by getSiteRecoveryActionRunStrategy, with the same
     * duplicate and unknown-type rules as the item map.
     */
    private final Map<SiteRecoveryAction.TYPE, SiteRecoveryActionRunStrategy> siteRecoveryActionStrategyMap = Collections.synchronizedMap(new HashMap<>());

    // run contexts keyed by the id of the thread running the job
    private final Map<Long, JobRunContext> contexts = Collections.synchronizedMap(new HashMap<>());

    /**
     * Joins the two enum names with an underscore, so a job type printing as A and a hypervisor
     * type printing as B give the key "A_B". Registration and the lookups in start and postMessage
     * must all build keys here so that they match.
     */
    private static String createKey(Job.TYPE jobType, CommonConstants.HvType hvType) {
        return jobType.toString() + "_" + hvType.toString();
    }

    /**
     * The containsKey check and the put run inside one block on the map's monitor, so two
     * concurrent registrations of the same key cannot both succeed: the second throws
     * FeatureNotSupportedException and the first strategy stays. The whole map is later handed to
     * every action through RunJobActionRequest.
     */
    public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobObjectRunStrategy strategy) {
        synchronized (this.jobObjectStrategyMap) {
            String key = createKey(jobType, hvType);
            if (this.jobObjectStrategyMap.containsKey(key)) {
                throw new FeatureNotSupportedException();
            }
            this.jobObjectStrategyMap.put(key, strategy);
        }
    }

    /**
     * Rejects a second strategy for the same action type with FeatureNotSupportedException and
     * keeps the first one.
     */
    public void register(SiteRecoveryAction.TYPE actionType, SiteRecoveryActionItemRunStrategy strategy) {
        synchronized (this.siteRecoveryActionItemStrategyMap) {
            if (this.siteRecoveryActionItemStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException();
            }
            this.siteRecoveryActionItemStrategyMap.put(actionType, strategy);
        }
    }

    /**
     * Throws FeatureNotSupportedException for an unregistered type instead of returning null; the
     * check and the get share one synchronized block.
     */
    public SiteRecoveryActionItemRunStrategy getSiteRecoveryActionItemRunStrategy(SiteRecoveryAction.TYPE actionType) {
        synchronized (this.siteRecoveryActionItemStrategyMap) {
            if (!this.siteRecoveryActionItemStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException();
            }
            return this.siteRecoveryActionItemStrategyMap.get(actionType);
        }
    }

    /**
     * Registers per-action strategies in their own map, separate from the item strategies, and
     * throws on a duplicate type.
     */
    public void registerAction(SiteRecoveryAction.TYPE actionType, SiteRecoveryActionRunStrategy strategy) {
        synchronized (this.siteRecoveryActionStrategyMap) {
            if (this.siteRecoveryActionStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException();
            }
            this.siteRecoveryActionStrategyMap.put(actionType, strategy);
        }
    }

    /**
     * Throws FeatureNotSupportedException when no strategy was registered with registerAction for
     * the type.
     */
    public SiteRecoveryActionRunStrategy getSiteRecoveryActionRunStrategy(SiteRecoveryAction.TYPE actionType) {
            synchronized (this.siteRecoveryActionStrategyMap) {
            if (!this.siteRecoveryActionStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException();
            }
            return this.siteRecoveryActionStrategyMap.get(actionType);
        }
    }

    /**
     * The registered strategy is later found by start and postMessage through createKey with the
     * job's own type and hypervisor type; a second registration for the same pair throws.
     */
    public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobRunStrategy strategy) {
        synchronized (this.jobStrategyMap) {
            String key = createKey(jobType, hvType);
            if (this.jobStrategyMap.containsKey(key)) {
                throw new FeatureNotSupportedException();
            }
            this.jobStrategyMap.put(key, strategy);
        }
    }

    /**
     * Blocks until every action has run. The context is registered before the first action and
     * removed in the finally block, so stop or postMessage aimed at this thread return false both
     * before registration and after the run. The main run stops at the first failed or stopped
     * action, the post run actions run afterwards in every case unless an exception escapes, and
     * the result carries what the post run actions gathered for update. An expired deadline raises
     * JobRunnerException.
     */
    public StartJobExecutionResponse start(StartJobExecutionRequest request) throws JobRunnerException {
        // Captured once because the finally block has to remove the context under the same key.
        long threadId = Thread.currentThread().getId();
        try {
            // The request's execution is reattached before its job is read from it.
            JobExecution jobExecution = gr.reattach(request.getJobExecution());

            Job job = jobExecution.getJob();
            // Set before the first log line so every message of this run carries the job prefix.
            alerter.setLogPrefix(Options.prefixedBy(job));
            alerter.setJobInfo(EventJobInfo.create(job.getId()).setInitiatedByUserId(request.getInitiatedByUserId()));

            // Together with the done message in the finally block, brackets every run in the log,
            // including runs rejected for their deadline.
            alerter.l7info("services.jobrunner.job.run.start");

            // a request whose deadline has already passed is rejected
            if (request.getDeadline() != null && !request.getDeadline().isAfterNow()) {
                // Thrown inside the try, so the finally block still logs and resets the alerter;
                // no context is registered yet, so the remove there does nothing.
                throw new JobRunnerException(Lang.get("services.jobrunner.job.run.expired.schedule"));
            }

            // Only logs; failures inside it are caught there and never abort the run.
            printJobInfo(job);

            // load the job schedule if the request references one
            JobScheduleProperties jobSchedule = request.getJobScheduleId() == null ?
                    null : gr.get(JobScheduleProperties.class, request.getJobScheduleId());

            // create the run context for the current thread
            JobRunContext jobRunContext;
            // The context holds the start time, deadline, scheduled flag, optional schedule, a
            // system account info and an account info built from the initiating user id. From the
            // put onward other threads can reach this run by its thread id.
            synchronized (this.contexts) {
                jobRunContext = new JobRunContext(
                        job,
                        jobExecution,
                        DatetimeUtils.getCurrentDatetime(),
                        request.getDeadline(),
                        request.getScheduled(),
                        jobSchedule,
                        BasicAccountInfo.createSystem(),
                        BasicAccountInfo.create(request.getInitiatedByUserId()),
                        alerter
                );
                this.contexts.put(threadId, jobRunContext);
            }
            // Looked up with a plain get, so the job's type and hypervisor pair must have been
            // registered before any run.
            JobRunStrategy jobRunStrategy = this.jobStrategyMap.get(createKey(job.getType(), job.getHvType()));
            // One strategy call yields both lists, and the same two lists drive weighting, logging
            // and execution.
            GetJobActionsResponse getJobActionsResponse = jobRunStrategy.getJobActions(jobRunContext);
            List<? extends SupportsMainRun> mainRunActions = getJobActionsResponse.getMainRunActions();
            List<? extends SupportsPostRun> postRunActions = getJobActionsResponse.getPostRunActions();

            // Progress is an int that the log lines divide by 100, so 2500 is logged as 25.0.
            int progress = CommonConstants.JOB_RUN_PROGRESS_START;
            // A null barrier means no action is skipped, so every main and post run action gets a
            // weight.
            GetTotalWorkflowWeightResponse weightHolder = getTotalWorkflowWeight(mainRunActions, postRunActions, null, jobRunContext);

            // Logs each action's progress span so that the planned workflow appears before
            // anything runs.
            printWorkflow(mainRunActions, postRunActions, weightHolder);

            // report the initial progress to the execution
            this.reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);

            // Zero defaults mean that, if the settings cannot be read, a failed action is not
            // retried and no wait happens.
            int maxRetryCount = 0;
            int retryIntervalMinutes = 0;

            try {
                final List<String> settings = this.settingsService.getValues(
                        "system.job.run.retry.count",
                        "system.job.run.retry.interval"
                );
                // Index 0 and index 1 follow the order of the two keys passed to getValues.
                maxRetryCount = Integer.valueOf(settings.get(0));
                retryIntervalMinutes = Integer.valueOf(settings.get(1));
            } catch (SettingServiceException e) {
                alerter.error(e);
            }

            // For example, an interval of 5 minutes becomes 300000 ms, the longest single wait
            // between two attempts.
            long retryInMs = TimeUnit.MINUTES.toMillis(retryIntervalMinutes);

            // the main run ends at the first failed or stopped action
            boolean canContinueJobActionFlow = true;
            // Actions run strictly in list order on this thread; each one sees the progress
            // reached by the one before it.
            for (SupportsMainRun jobAction : mainRunActions) {
                // Checked under the contexts monitor, which stop also holds while it runs the stop
                // sequence, so a stop cannot be half applied when this check runs. isStopped may
                // itself stop the run when the schedule end time is out of limits.
                synchronized (this.contexts) {
                    if (this.isStopped(jobRunContext)) {
                        // The action found stopped here has not been invoked, and no later main
                        // run action is invoked either.
                        jobRunContext.getJobRunStatistics().reportJobMainRunStopped();
                        break;
                    }
                }

                // For example, progress 1000 with a span of 2000 lets the action report between
                // 1000 and 3000.
                int maxProgress = progress + weightHolder.getProgressSpanMainRun(jobAction);
                RunJobActionResponse response = invokeJobMainRunAction(jobAction,
                        jobRunContext, jobExecution, progress, maxProgress, maxRetryCount, retryInMs);
                // Progress jumps to the end of the slice whatever the result, so a failed action
                // still counts as done.
                progress = maxProgress;
                // report progress to the execution after every action
                this.reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);

                // OK and SKIPPED both let the loop go on to the next action.
                switch (response.getResult()) {
                    case OK:
                        break;
                    case SKIPPED:
                        break;
                    case FAILED:
                    case FAILED_CRITICALLY:
                        // Passing true counts the failure in the run statistics as well as raising
                        // the failure event.
                        this.reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), true);
                        // in case of job main run actions, meaningful workflows may not continue
                        canContinueJobActionFlow = false;
                        break;
                    case STOPPED:
                        // Records which action stopped, by its resolved class name, in the run
                        // statistics.
                        jobRunContext.getJobRunStatistics().reportJobActionStop(CommonUtils.resolveClass(jobAction).getSimpleName());
                        // in case of job main run actions, meaningful workflows may not continue
                        canContinueJobActionFlow = false;
                        break;
                    default:
                        // Any other result ends the whole run with an exception; the finally block
                        // still removes the context.
                        throw new FeatureNotSupportedException("unsupported job action result: " + response.getResult());
                }

                // a SetJobProgress action overrides the current progress
                if (jobAction.getClass() == SetJobProgress.class) {
                    // The next action's slice starts from this value instead of the end of the
                    // computed slice.
                    progress = ((SetJobProgress) jobAction).getNewProgress();
                    this.setJobProgress(jobExecution, jobRunContext, mainRunActions, postRunActions, (SetJobProgress) jobAction);
                }

                // Breaking here rather than inside the switch lets a SetJobProgress override apply
                // first.
                if (!canContinueJobActionFlow) {
                    break;
                }
            }

            // post run actions always run, whatever the outcome of the main run
            for (SupportsPostRun jobAction : postRunActions) {
                // Post run slices continue from wherever the main run left progress, even if it
                // broke early.
                int maxProgress = progress + weightHolder.getProgressSpanPostRun(jobAction);
                RunJobActionResponse response = invokeJobPostRunAction(jobAction,
                        jobRunContext, jobExecution, progress, maxProgress);
                progress = maxProgress;
                // report progress to the execution after every action
                this.reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);

                // A plain failure only raises an event, a critical one is also counted as a job
                // failure, and every other result, including STOPPED, is ignored so later post run
                // actions still run.
                switch (response.getResult()) {
                    case FAILED:
                        this.reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), false);
                        break;

                    case FAILED_CRITICALLY:
                        this.reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), true);
                        break;
                    default:
                        break;
                }

                // a SetJobProgress action overrides the current progress
                if (jobAction.getClass() == SetJobProgress.class) {
                    progress = ((SetJobProgress) jobAction).getNewProgress();
                    this.setJobProgress(jobExecution, jobRunContext, mainRunActions, postRunActions, (SetJobProgress) jobAction);
                }
            }

            // hand back what the post run actions collected for update
            return new StartJobExecutionResponse(jobRunContext.getPostRunActions().getDiToUpdate());

        } finally {
            // Removed under the same monitor that stop and postMessage hold, so neither can act on
            // a context that is being removed.
            synchronized (this.contexts) {
                this.contexts.remove(threadId);
            }
            alerter.l7info("services.jobrunner.job.run.done");
            // Both resets run even when the run failed or threw, so the next use of this shared
            // alerter starts clean.
            alerter.resetLogPrefix();
            alerter.resetJobInfo();
        }
    }

    /**
     * The failure event is always raised; failJob decides only whether the failure is also counted
     * in the run statistics.
     */
    private void reportFailedJobAction(Job job, JobRunContext jobRunContext, Object jobAction,
            String reason, boolean failJob) {
        // The action name is the simple name of the class that resolveClass returns, the same name
        // used in the log lines.
        String actionName = CommonUtils.resolveClass(jobAction).getSimpleName();
        if (failJob) {
            jobRunContext.getJobRunStatistics().reportJobActionFailure(actionName);
        }
        alerter.alarmInfo(
                EventConstants.SOURCE.JOB_EXECUTION,
                new JobActionFailedEvent(job, actionName, reason)
        );
    }

    /**
     * Publishes the new progress at once instead of waiting for the next action's report.
     */
    private void setJobProgress(
            JobExecution jobExecution,
            JobRunContext jobRunContext,
            List<? extends SupportsMainRun> mainRunActions,
            List<? extends SupportsPostRun> postRunActions,
            SetJobProgress jobAction
    ) {
        int progress = jobAction.getNewProgress();
        // report the overridden progress to the execution
        this.reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);
        this.getTotalWorkflowWeight(mainRunActions, postRunActions, jobAction, jobRunContext);
        // Divided by 100 like every other progress value in the log, so 5000 is logged as 50.0.
        alerter.l7info("services.jobrunner.job.run.progress.override", progress / 100.0f);
    }

    /**
     * Reads the job again inside gr.read so its options and site recovery actions can be loaded;
     * any exception is logged and swallowed so that a logging failure never stops start.
     */
    private void printJobInfo(Job job) {
        try {
            gr.read(() -> {
                Job localJob = gr.reattach(job);
                alerter.l7info("services.jobrunner.job.run.options.dump", localJob.getJobOptions().toString());
                if (localJob.isSiteRecovery()) {
                    alerter.l7info(
                            "services.jobrunner.job.run.site.recovery.actions.dump",
                            RenderingUtils.prettyList(localJob.getActions())
                    );
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    // computes the run weight of every action; when a barrier action is given, actions up to and
    // including it are left out
    private GetTotalWorkflowWeightResponse getTotalWorkflowWeight(
            List<? extends SupportsMainRun> mainRunActions,
            List<? extends SupportsPostRun> postRunActions,
            @N JobAction barrierAction, JobRunContext jobRunContext
    ) {
        // Weights add up in list order, main run first, then post run, with actions up to the
        // barrier skipped.
        int totalWeight = 0;
        Map<SupportsMainRun, Integer> mainRunActionWeight = new HashMap<>(mainRunActions.size());
        Map<SupportsPostRun, Integer> postRunActionWeight = new HashMap<>(postRunActions.size());

        // Starts out found when no barrier is given. Example: main [A, B, C], post [D], barrier B:
        // A is skipped, B is skipped and sets the flag, then C and D are weighed.
        boolean barrierActionFound = barrierAction == null;
        for (SupportsMainRun action : mainRunActions) {
            // The lookup uses the action's equals and hashCode, so the same action twice in the
            // main list throws. Main and post actions are kept in separate maps, so one object may
            // appear in both lists.
            if (mainRunActionWeight.containsKey(action)) {
                throw new FeatureNotSupportedException("the action can only be present once in the workflow");
            }
            if (!barrierActionFound) {
                // Compared by identity, not equals, so the barrier must be the very instance in
                // the list.
                if (barrierAction == action) {
                    barrierActionFound = true;
                }
                continue;
            }
            int weight = action.getRunWeight(jobRunContext);
            mainRunActionWeight.put(action, weight);
            totalWeight += weight;
        }

        // The barrier search carries on into the post run list, so a barrier there skips every
        // main run action.
        for (SupportsPostRun action : postRunActions) {
            if (postRunActionWeight.containsKey(action)) {
                throw new FeatureNotSupportedException("the action can only be present once in the workflow");
            }
            if (!barrierActionFound) {
                if (barrierAction == action) {
                    barrierActionFound = true;
                }
                continue;
            }

            // Post run actions are weighed with getPostRunWeight, not getRunWeight.
            int weight = action.getPostRunWeight(jobRunContext);
            postRunActionWeight.put(action, weight);
            totalWeight += weight;
        }

        // The total is the sum of the weights that were kept, and both maps are handed back so
        // each action's span can be looked up.
        return new GetTotalWorkflowWeightResponse(totalWeight, mainRunActionWeight, postRunActionWeight);
    }

    /**
     * Sends a snapshot of the statistics with the given progress. Any exception is logged and
     * swallowed, so a failed report never interrupts the run or an action's progress callback.
     */
    private void reportExecutionProgress(
            JobExecution jobExecution, JobRunStatistics jobRunStatistics, int progress
    ) {
        try {
            // report plannedJobObjects so execution can see how many job objects are to be handled
            Map<JobExecutionStep.STATE, Integer> states = jobRunStatistics.getStepStates();
            Set<Long> usedSourceTransporters = jobRunStatistics.getUsedSourceTransporters();
            Set<Long> usedTargetTransporters = jobRunStatistics.getUsedTargetTransporters();
            ReportExecutionProgressRequest requestExecution =
                    new ReportExecutionProgressRequest()
                            .setJobExecution(jobExecution)
                            .setPlannedJobObjects(jobRunStatistics.getPlannedJobObjectCount())
                            .setDataTransferred(jobRunStatistics.getTotalDataCopied())
                            .setDataTransferredUncompressed(jobRunStatistics.getTotalDataCopiedUncompressed())
                            .setStates(states)
                            .setUsedSourceTransporters(usedSourceTransporters)
                            .setUsedTargetTransporters(usedTargetTransporters)
                            .setProgress(progress);
            this.jobExecutionService.reportExecutionProgress(requestExecution);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Returns true only when the thread has a registered context. The contexts monitor is held for
     * the whole call, including the run-as block and the stop sequence, so a running start cannot
     * pass its stop checks or remove the context in the middle. sourceVids may be null, as it is
     * for a full stop.
     */
    public boolean stop(
            Thread thread, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids,
            JobRunTask.STOP_REASON reason, String reasonDescription
    ) {
        boolean result = false;
        synchronized (this.contexts) {
            long threadId = thread.getId();
            JobRunContext context = this.contexts.get(threadId);
            if (context != null) {
                Job job = context.getJob();
                BasicAccountInfo initiatedByInfo = context.getInitiatedByInfo();
                // A context without initiator info leaves the user id null in the event job info.
                Long initiatedByUserId = initiatedByInfo != null ? initiatedByInfo.getUserId() : null;
                BasicAccountInfo currentAccountInfo = null;
                try {
                    // If the current account cannot be built, stoppedByInfo is set to null.
                    currentAccountInfo = BasicAccountInfo.createCurrent();
                } catch (Exception e) {
                    alerter.error(e);
                }
                // update user who cancelled the job if present
                context.setStoppedByInfo(currentAccountInfo);
                // run under the job's account so that events can be raised
                runAsService.runAsNoException(() -> {
                    try {
                        alerter.setJobInfo(EventJobInfo.create(job.getId()).setInitiatedByUserId(initiatedByUserId));
                        // A job that is already stopped only gets a log line and no second
                        // stopping event, but the stop sequence below still runs again.
                        if (context.isStopped()) {
                            alerter.l7info(Options.prefixedBy(context.getJob()),
                                    "services.jobrunner.job.run.stop.received1", stopType, StringUtils.join(sourceVids, ","));
                        } else {
                            alerter.l7info(Options.prefixedBy(context.getJob()),
                                    "services.jobrunner.job.run.stop.received2", stopType, reason, StringUtils.join(sourceVids, ","));
                            createEventOnStopSignal(stopType, context, reason, reasonDescription);
                        }

                        // Runs in both branches, so repeated stop requests stop the current action
                        // again and cancel load requests again.
                        this.runStopSequence(context, stopType, sourceVids, reason);
                    } finally {
                        // Clears the job info set above even when the stop sequence throws.
                        alerter.resetJobInfo();
                    }
                }, context.getAccountInfo());
                result = true;
            } else {
                alerter.l7info("services.jobrunner.job.run.stop.received3", threadId);
            }
        }
        return result;
    }

	/**
	 * An ALL stop raises a stopping event and a SPECIFIC stop a partial stopping event, both with
	 * the given description; any other type throws before an event is raised.
	 */
	private void createEventOnStopSignal(JobRunTask.STOP_TYPE stopType, JobRunContext context, JobRunTask.STOP_REASON reason, String reasonDescription) {
        Job job = context.getJob();
        JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
        AbstractJobEvent event;
		switch (stopType) {
		case ALL:
			event = new JobExecutionStoppingEvent(job, reasonDescription, descriptor);
			break;
		case SPECIFIC:
			event = new JobExecutionPartialStoppingEvent(job, reasonDescription, descriptor);
			break;
		default:
			throw new FeatureNotSupportedException("unsupported stop type: " + stopType);
		}
		 alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event);
	}

	/**
	 * Returns true only when the thread has a registered context, and holds the contexts monitor
	 * for the whole call. The message is logged and raised as an event, then passed first to the
	 * job's strategy and then to the current action, if any.
	 */
	public boolean postMessage(Thread thread, CommonConstants.JOB_MESSAGE message) {
        boolean result = false;
        synchronized (this.contexts) {
            long threadId = thread.getId();
            JobRunContext context = this.contexts.get(threadId);
            if (context != null) {
                // run under the job's account so that events can be raised
                runAsService.runAsNoException(() -> {
                    Job job = context.getJob();
                    alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.run.message.received", message);
                    JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                    alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionPostingMessageEvent(job, String.valueOf(message), descriptor));
                    final String jobKey = createKey(job.getType(), job.getHvType());
                    final JobRunStrategy jobRunStrategy = this.jobStrategyMap.get(jobKey);
                    jobRunStrategy.postMessage(context, message);
                    // Null between actions, because both invoke methods clear the current action
                    // after each action returns.
                    final JobAction jobAction = context.getCurrentAction();
                    if (jobAction != null) {
                        jobAction.post(context, message);
                    }
                }, context.getAccountInfo());
                result = true;
            } else {
                alerter.l7info("services.jobrunner.job.run.message.received2", threadId, String.valueOf(message));
            }
        }
        return result;
    }

    /**
     * Returns null when the thread is not running a job, otherwise the statistics held by its
     * context.
     */
    public JobRunStatistics getLiveJobRunStatistics(Thread thread) {
        synchronized (this.contexts) {
            long threadId = thread.getId();
            JobRunContext context = this.contexts.get(threadId);
            return context != null ? context.getJobRunStatistics() : null;
        }
    }

    /**
     * Null when the thread has no context or no action is running at the moment; otherwise the
     * simple class name of the current action.
     */
    public String getCurrentActionName(Thread thread) {
        synchronized (this.contexts) {
            long threadId = thread.getId();
            JobRunContext context = this.contexts.get(threadId);
            return context != null && context.getCurrentAction() != null ?
                    CommonUtils.resolveClass(context.getCurrentAction()).getSimpleName() :
                    null;
        }
    }

    /**
     * Maps the action's own progress into [progress, maxProgress] and reruns it while it returns
     * FAILED with canRetry and runCount is at most maxRetryCount. With maxRetryCount 2 there are
     * at most three runs: after runs one and two the count is 1 and 2, both allowed, and after run
     * three it is 3, which stops. FAILED_CRITICALLY is never retried.
     */
    private RunJobActionResponse invokeJobMainRunAction(SupportsMainRun action,
                                                        JobRunContext jobRunContext, JobExecution jobExecution,
                                                        Integer progress, Integer maxProgress, int maxRetryCount, long retryInMs) {

        // Progress the action reports through this listener is passed on to
        // reportExecutionProgress.
        ProgressListener progressListener = ProgressListener.createHighPrecision(
                progress, maxProgress, reported -> this.reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), reported));

        // One request object is reused for every retry of the action.
        RunJobActionRequest request = new RunJobActionRequest()
                .setContext(jobRunContext)
                .setJobObjectStrategyMap(this.jobObjectStrategyMap)
                .setJobRunListener(new JobRunListener(jobRunContext.getJobExecutionId(), progressListener));

        DateTime start = DatetimeUtils.getCurrentDatetime();

        RunJobActionResponse response;
        String targetName = CommonUtils.resolveClass(action).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.run", targetName, progress / 100.0f, maxProgress / 100.0f);
        // Set before the first run so that stop and postMessage can reach the action while it runs
        // or waits to retry.
        jobRunContext.setCurrentAction((JobAction) action);
        try {
            int runCount = 0;
            while (true) {
                // The count is zero-based, so the action sees 0 on its first run and 1 on its
                // first retry.
                jobRunContext.setCurrentRunCount(runCount);
                response = action.run(request);
                runCount++;
                if (response.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED && response.getCanRetry() && runCount <= maxRetryCount) {
                    // A stop that arrived during the failed run turns it into STOPPED and skips
                    // the wait.
                    synchronized (this.contexts) {
                        if (this.isStopped(jobRunContext)) {
                            response = RunJobActionResponse.stopped();
                            break;
                        }
                    }
                    // The retry event carries the wait in ms, which may be zero.
                    alerter.alarmInfo(
                            EventConstants.SOURCE.JOB_EXECUTION,
                            new JobActionFailedEvent(jobRunContext.getJob(), targetName, response.getReason(), true, retryInMs)
                    );
                    // Logs the wait in whole seconds along with the attempt count and the retry
                    // limit.
                    alerter.l7info("services.jobrunner.job.run.sleep", retryInMs / 1000L, runCount, maxRetryCount);
                    try {
                        // wait on the sleep lock so that a stop can end the retry wait early
                        synchronized (jobRunContext.getSleepLock()) {
                            // With a zero interval the action reruns at once without waiting.
                            if (retryInMs > 0) {
                                // Returns early when runStopSequence calls notifyAll on the same
                                // lock, and may also return spuriously; the check after the wait
                                // decides what happens next.
                                jobRunContext.getSleepLock().wait(retryInMs);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the wait is treated as a stop; catching
                        // InterruptedException clears the thread's interrupt status.
                        response = RunJobActionResponse.stopped();
                        break;
                    }
                    // Checked again after waking, so a global stop that ended the wait also ends
                    // the retries.
                    synchronized (this.contexts) {
                        if (this.isStopped(jobRunContext)) {
                            response = RunJobActionResponse.stopped();
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            // Any throwable from the action, errors included, becomes a failed response that is
            // never retried.
            alerter.error(t);
            response = RunJobActionResponse.failed(t);
        }
        // Cleared even after a throwable, because the catch above ends inside the method.
        jobRunContext.setCurrentAction(null);

        DateTime end = DatetimeUtils.getCurrentDatetime();
        // The duration is logged in whole seconds, so a run under one second shows 0.
        alerter.l7info(
                "services.jobrunner.job.action.done",
                targetName,
                response.getResult(),
                Seconds.secondsBetween(start, end).getSeconds(),
                response.getReason() == null ?
                        "" :
                        Lang.get("common.reason", response.getReason())
        );

        return response;
    }

    /**
     * Post run actions run exactly once: there is no retry, no stop check and no wait.
     */
    private RunJobActionResponse invokeJobPostRunAction(
            SupportsPostRun action, JobRunContext jobRunContext,
            JobExecution jobExecution, int progress, int maxProgress
    ) {
        ProgressListener progressListener = ProgressListener.createHighPrecision(
                progress, maxProgress, reported -> this.reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), reported));

        // Built the same way as for the main run, except that the listener's execution id comes
        // from the JobExecution itself.
        RunJobActionRequest request = new RunJobActionRequest()
                .setContext(jobRunContext)
                .setJobObjectStrategyMap(this.jobObjectStrategyMap)
                .setJobRunListener(new JobRunListener(jobExecution.getId(), progressListener));

        DateTime start = DatetimeUtils.getCurrentDatetime();

        RunJobActionResponse response;
        String targetName = CommonUtils.resolveClass(action).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.cleanup", targetName, progress / 100.0f, maxProgress / 100.0f);
        // Set so that a stop or message arriving during cleanup reaches this action too.
        jobRunContext.setCurrentAction((JobAction) action);
        try {
            response = action.postRun(request);
        } catch (Throwable t) {
            alerter.error(t);
            response = RunJobActionResponse.failed(t);
        }
        jobRunContext.setCurrentAction(null);

        DateTime end = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(
                "services.jobrunner.job.action.cleanup.done",
                targetName,
                response.getResult(),
                Seconds.secondsBetween(start, end).getSeconds(),
                response.getReason() == null ?
                        "" :
                        Lang.get("common.reason", response.getReason())
        );

        return response;
    }

    /**
     * A full stop marks the context stopped; a partial stop adds the given sources to the set
     * already stopped and turns into a full stop once that set is as large as the job's step map.
     * For example, with three job objects in the step state, a first partial stop of one source
     * stays partial, and once the stopped set holds three sources the stop is global.
     */
    private void runStopSequence(JobRunContext context, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids, JobRunTask.STOP_REASON reason) {
        Set<String> stoppedSourceVids = Collections.emptySet();
        Collection<Long> jobObjectIdList = null;
        boolean runGlobalStop = false;
        switch (stopType) {
            case ALL:
                runGlobalStop = true;
                break;

            case SPECIFIC:
                // add all stopped sources to stoppedSourceVids
                context.addToStoppedSourceVids(sourceVids);
                stoppedSourceVids = context.getStoppedSourceVids();
                // collect the job objects of the stopped sources, their waiting transporter load
                // requests get cancelled below
                ExecutionStepState executionSteps = context.getActionState(ExecutionStepState.class);
                // Before any step state exists there is nothing to match, so the stop stays
                // partial and the job object list stays null.
                if (executionSteps == null) {
                    break;
                }
                // Only the sizes are compared, not which sources are stopped.
                if (stoppedSourceVids.size() == executionSteps.getJobObjectToStep().size()) {
                    // all step are stopped so its a full job stop
                    runGlobalStop = true;
                } else {
                    jobObjectIdList = collectStoppedJobObjects(context, executionSteps);
                }
                break;

            default:
                throw new FeatureNotSupportedException("unsupported stop type: " + stopType);
        }

        if (runGlobalStop) {
            // Only a global stop marks the context stopped; a partial stop lets the main run go
            // on.
            context.setStopped(true, reason);
        }
        // stop the current action in the context
        JobAction jobAction = context.getCurrentAction();
        if (jobAction != null) {
            // The action is told ALL or SPECIFIC with the stopped set collected so far, which is
            // empty for a full stop.
            jobAction.stop(runGlobalStop ? JobRunTask.STOP_TYPE.ALL : JobRunTask.STOP_TYPE.SPECIFIC, stoppedSourceVids);
        }

        // wake up a pending retry wait
        if (runGlobalStop) {
            // notifyAll must be called while holding the lock's monitor; it wakes a retry wait in
            // invokeJobMainRunAction.
            synchronized (context.getSleepLock()) {
                context.getSleepLock().notifyAll();
            }
        }
        // cancel the waiting transporter load requests of the job (or of the stopped job objects only)
        transporterService.cancelAllWaitingTransporterLoadRequests(context.getJob(), jobObjectIdList);
    }

	/**
	 * Returns the ids of the job objects whose source is stopped, either directly or through the
	 * initial source it replaced. When a match comes through the initial source, the stopped set
	 * in the context is also rewritten to hold the new source vid instead of the initial one.
	 */
	private Collection<Long> collectStoppedJobObjects(JobRunContext context, ExecutionStepState executionSteps) {
		Set<String> stoppedSourceVids;
		stoppedSourceVids = context.getStoppedSourceVids();
		Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
		Set<Long> jobObjectIdList = new HashSet<>();
		// The keys are job object vids, turned into ids with getIdFromVid.
		for (String soVid : jobObjectToStep.keySet()) {
			if (stoppedSourceVids.contains(jobObjectToStep.get(soVid).getSrcInfo().getVid())) {
				jobObjectIdList.add(InventoryTypeService.getIdFromVid(soVid));
			} else {
				// the source may have replaced an initial source; check whether that initial source was stopped
				String initialSourceVm = context.getNewSourceVidToInitialSourceVidMapping()
						.get(jobObjectToStep.get(soVid).getSrcInfo().getVid());
				// The empty check also covers a null from the mapping when the source never
				// replaced another one.
				if (StringUtils.isNotEmpty(initialSourceVm) && stoppedSourceVids.contains(initialSourceVm)) {
					jobObjectIdList.add(InventoryTypeService.getIdFromVid(soVid));
					// replace stopped source vid in the current stoppedSourceVids context
					context.findAndReplacedStoppedSourceVid(initialSourceVm,
							jobObjectToStep.get(soVid).getSrcInfo().getVid());
				}
			}
		}
		return jobObjectIdList;
	}

    /**
     * Has a side effect: when the schedule end time is no longer in limits, it raises a stopping
     * event and runs a full stop with reason JOB_SCHEDULE_LIMIT before answering, so the answer is
     * then true. Callers hold the contexts monitor around it.
     */
    private boolean isStopped(JobRunContext context) {
        if (!context.isStopped() && !context.isScheduleEndTimeInLimits()) {
            Job job = context.getJob();
            JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
            alerter.alarmInfo(
                    EventConstants.SOURCE.JOB_EXECUTION,
                    new JobExecutionStoppingEvent(job, Lang.get("services.jobrunner.job.run.schedule"), descriptor)
            );
            this.runStopSequence(context, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.JOB_SCHEDULE_LIMIT);
        }
        return context.isStopped();
    }

    /**
     * Builds one line per action holding its class name and its progress span divided by 100, so a
     * span of 2500 shows as "Name, 25.0%".
     */
    private void printWorkflow(
            List<? extends SupportsMainRun> mainRunActions,
            List<? extends SupportsPostRun> postRunActions,
            GetTotalWorkflowWeightResponse weightHolder
    ) {
        String mainRun = "";
        String postRun = "";

        for (SupportsMainRun action : mainRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            mainRun += targetName + ", " +
                    (weightHolder.getProgressSpanMainRun(action) / 100.0f) + "%\n";
        }
        for (SupportsPostRun action : postRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            postRun += targetName + ", " +
                    (weightHolder.getProgressSpanPostRun(action) / 100.0f) + "%\n";
        }
        alerter.l7info("services.jobrunner.job.run.workflow.dump", mainRun, postRun);
    }

}
