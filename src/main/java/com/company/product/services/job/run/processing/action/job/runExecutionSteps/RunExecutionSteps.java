/*
 * Runs the per-source-object execution steps that an earlier action prepared for a job, with one
 * runner thread per object that has to run, and waits for them while reporting overall progress.
 * execute splits off parent objects (those with children), and runJobExecutionSteps starts a
 * thread for each remaining object and then one for each parent; each parent thread first waits
 * through RunnerThreadManager for the runners registered under its vid. Every thread runs
 * runJobExecutionStepActions, which runs main-run actions with retries, the queued cleanup actions
 * in reverse order, then post-run actions, and finally declares the object's state. runnerInfo and
 * the runner counts are shared with stop() and post() under LOCK. runMode, set by run() or
 * postRun() before execute, decides whether stop checks apply and how much each step report
 * carries.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppingEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.reporting.StepRuntimeInfo;
import com.company.product.services.job.run.jobRunner.reporting.StepStateListener;
import com.company.product.services.job.run.jobRunner.reporting.StepTransportModeListener;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyAction;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobObjectStopListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError363;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectActionFailedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingFailedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingSkippedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStartedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStoppedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingSucceededEvent;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.action.jobObject.federated.SelectTargetBackupRepository;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RunnerThreadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the job object execution steps of a job, one runner thread per job object.
 */
@Component(RunExecutionSteps.BEAN_NAME)
@Scope("prototype")
public class RunExecutionSteps extends AbstractJobAction implements RunExecutionStepsAction {

    /**
     * MAIN_RUN is set by run() and POST_RUN by postRun(). In POST_RUN the isStopped checks return
     * false, stop() returns at once, step reports carry only progress, and the stop listener is
     * built with a null context.
     */
    private enum RUN_MODE {
        MAIN_RUN, POST_RUN
    }

    /**
     * Name under which the bean is registered; the prototype scope gives each lookup its own
     * instance, so runnerInfo, runMode and the progress fields belong to that one instance.
     */
    public static final String BEAN_NAME = "RunExecutionSteps";

    /**
     * Read once per runJobExecutionSteps call for the retry count, retry interval, source-lock
     * flag and critical-error retry flag.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Runs each runner thread's body under the account info taken from the job run context.
     */
    @Autowired
    private RunAsService runAsService;

    /**
     * Persists step progress, states, logical steps and data-copy figures for every report made
     * here.
     */
    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /**
     * Builds the JobTypeDescriptor attached to the stopping, started, failed, succeeded, stopped
     * and skipped events.
     */
    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Used to cancel waiting transporter load requests, for a single object when its runner fails
     * and for the whole job on a schedule stop.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Looked up on a retry to get the JobExecutionStepIntegration for the job's hypervisor type,
     * which supplies the logical steps for the new run count.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Turns a plugin event id and failure reason into the reason text shown before a federated
     * repository retry.
     */
    @Autowired
    private FederatedErrorHandingService federatedErrorHandingService;

    /**
     * Guards runnerInfo and the runnerThreadManager add and reset calls. stop() and post() iterate
     * runnerInfo under it, and the last stop check before a runner is registered happens under it,
     * so a runner is either never registered or is already visible to stop().
     */
    private final Object LOCK = new Object();
    /**
     * Runner state keyed by source object vid. Each thread finds its own entry by vid when it
     * starts its actions, which works because the entry is put before the thread starts. It is
     * cleared at the start and end of each execute cycle.
     */
    private final Map<String, JoRunnerInfo> runnerInfo = new HashMap<>(20);
    /**
     * Instance-wide, so every runner thread of this instance reads the mode set by the last run()
     * or postRun() call.
     */
    private RUN_MODE runMode = RUN_MODE.MAIN_RUN;
    /**
     * Taken from the job run context in execute; it receives per-step states, data-copy reports
     * and live data-copy reporting.
     */
    private JobRunStatistics jobRunStatistics;
    private ProgressListener progressListener;
    /**
     * Built per execute from all step metadata; reportStepProgress feeds it per-step progress and
     * the monitor loop reads the overall value from it.
     */
    private ProgressCalculator progressCalculator;
    /**
     * Counts live runners: each start is paired with addRunner and each thread end with
     * removeRunner. Child runners are registered under their parent's vid so the parent thread can
     * wait for them.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // The mode is set before execute because every later stop check and step report made by
        // this call reads it.
        runMode = RUN_MODE.MAIN_RUN;
        return execute(request);
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        runMode = RUN_MODE.POST_RUN;
        return execute(request);
    }

    /**
     * Reads the step map from the ExecutionStepState of the run context, picks the strategy by job
     * type and hypervisor type, resets the shared runner state and removes parent objects from the
     * map before handing both groups to runJobExecutionSteps. Any Exception thrown on the way,
     * including one from the settings parsing or an unsupported run type, is logged and returned
     * as a failed response.
     */
    private RunJobActionResponse execute(RunJobActionRequest request) {
        final JobRunContext jobRunContext = request.getContext();
        final ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);

        final Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
        Job job = jobRunContext.getJob();
        // The key is built by createKey, so a BACKUP_COPY job on PHYSICAL looks up
        // "BACKUP_COPY_PHYSICAL"; a key with no entry leaves the strategy null.
        final JobObjectRunStrategy jobObjectRunStrategy = request.getJobObjectStrategyMap()
                .get(createKey(job.getType(), job.getHvType()));
        // Reset under LOCK so a stop() or post() from another thread never sees runners left over
        // from an earlier cycle of this instance.
        synchronized (LOCK) {
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }

        jobRunStatistics = jobRunContext.getJobRunStatistics();
        progressListener = request.getJobRunListener().getProgressListener();
        // Built from every step in the map, parents included, because the parent entries are only
        // removed further down.
        progressCalculator = new ProgressCalculator(jobObjectToStep.values());

        try {
            // parent source objects are run separately, after their children
            Map<String, List<String>> parentSourceObjectMap = new HashMap<>();
            Map<String, ExecutionStepMetadata> parentSourceObjectToStep = new HashMap<>();
            // An object counts as a parent only when it is a JobObject and the job service returns
            // a non-empty child list. Non-JobObject sources and childless objects stay in the
            // plain group.
            for (String soVid : jobObjectToStep.keySet()) {
                SourceObject sourceObject = (SourceObject) InventoryUtils.get(gr, soVid);

                // get all the children of the source object if it is a parent
                if (sourceObject instanceof JobObject) {
                    List<? extends SourceObject> childSos = jobService.getChildrenFromParentSourceObject(sourceObject);

                    if (!childSos.isEmpty()) {
                        // The parent's step metadata is kept aside, and its children's vids are
                        // stored so each child runner can later be registered under this parent.
                        parentSourceObjectToStep.put(soVid, jobObjectToStep.get(soVid));
                        List<String> childSoVids = new ArrayList<>();
                        for (SourceObject childSo : childSos) {
                            childSoVids.add(InventoryTypeService.toVid(childSo));
                        }
                        parentSourceObjectMap.put(soVid, childSoVids);
                    }
                }
            }
            // Removing in a separate loop avoids changing the map while its keySet is being
            // iterated, which would throw ConcurrentModificationException.
            for (String soVid : parentSourceObjectToStep.keySet()) {
                jobObjectToStep.remove(soVid);
            }
            // The plain map now holds only children and standalone objects, and the parent map
            // holds the objects that must wait for their children.
            return runJobExecutionSteps(jobRunContext, jobObjectRunStrategy, jobObjectToStep, parentSourceObjectToStep,
                    parentSourceObjectMap);
        } catch (Exception e) {
            // Only Exception is caught here; the runner threads handle their own failures inside
            // their runnables.
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // The same constant weight is returned for the main run and the post run, whatever the
        // context.
        return CommonConstants.RUN_EXECUTION_STEPS_ACTION_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.RUN_EXECUTION_STEPS_ACTION_WEIGHT;
    }

    /**
     * Joins the enum names with an underscore; for example BACKUP_COPY and PHYSICAL give
     * "BACKUP_COPY_PHYSICAL", the form the strategy map is keyed by.
     */
    private static String createKey(Job.TYPE jobType, CommonConstants.HvType hvType) {
        return jobType.toString() + "_" + hvType.toString();
    }

    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
        // In POST_RUN nothing is stopped; isStopped also reports false in that mode.
        if (runMode != RUN_MODE.MAIN_RUN) {
            return;
        }
        // For each runner with an action in progress, the action and the shared progress listener
        // are stopped. When sourceVids is non-empty, runners whose source vid is listed are
        // skipped entirely, including the wake-up below. An empty set, as passed by
        // runStopSequenceForAllVms, reaches every runner.
        synchronized (LOCK) {
            Collection<JoRunnerInfo> runners = runnerInfo.values();
            for (JoRunnerInfo runnerInfo : runners) {
                JobObjectAction action = runnerInfo.getCurrentAction();
                if (action != null) {
                    if (!sourceVids.isEmpty()) {
                        String sourceVid = runnerInfo.getStepMetadata().getSrcInfo().getVid();
                        if (sourceVids.contains(sourceVid)) {
                            continue;
                        }
                    }
                    // got some stuff to do
                    action.stop();
                    // report the state to the progress listener
                    ProgressListener currentProgressListener = runnerInfo.getCurrentProgressListener();
                    if (currentProgressListener != null) {
                        currentProgressListener.stop();
                    }
                }
                // wake up threads that waits for retry
                synchronized (runnerInfo.getSleepLock()) {
                    // Wakes a runner sleeping before a retry so it can recheck the stop state at
                    // once instead of waiting out the whole interval; runners with no current
                    // action are woken too.
                    runnerInfo.getSleepLock().notifyAll();
                }
            }
        }
    }

    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
        // Forwards the message to each runner's current action together with that runner's object
        // run context; runners between actions get nothing. Unlike stop(), this also runs in
        // POST_RUN.
        synchronized (LOCK) {
            Collection<JoRunnerInfo> runners = runnerInfo.values();
            for (JoRunnerInfo runnerInfo : runners) {
                JobObjectAction action = runnerInfo.getCurrentAction();
                if (action != null) {
                    action.post(runnerInfo.getJobObjectRunContext(), message);
                }
            }
        }
    }

    /**
     * Starts one thread per plain object, then one per parent, and each parent thread waits for
     * its children. It then polls until the runner count drops to zero, dumping progress and
     * data-copy statistics along the way and stopping everything if the schedule window has
     * passed. Objects whose run type is SKIP or FAIL get their state reported directly and no
     * thread.
     */
    private RunJobActionResponse runJobExecutionSteps(JobRunContext jobRunContext,
            JobObjectRunStrategy jobObjectRunStrategy, Map<String, ExecutionStepMetadata> jobObjectToStep,
            Map<String, ExecutionStepMetadata> parentObjectToStep, Map<String, List<String>> parentSourceObjectMap)
            throws SettingServiceException {

        alerter.l7info("services.jobrunner.job.action.run.execution.steps.start", runMode);

        final Job job = jobRunContext.getJob();
        final JobOptions jobOptions = job.getJobOptions();
        final BasicAccountInfo accountInfo = jobRunContext.getAccountInfo();
        final EventJobInfo parentJobInfo = alerter.getJobInfo();

        // This value never changes in this method, so every report sent from here, including those
        // made inside the runner lambdas, carries -1; being effectively final is what lets the
        // lambdas capture it.
        int runCount = -1; // run count for main (retry) or cleanup run, -1 if post run

        // settings
        final List<String> settings = settingsService.getValues("system.job.run.retry.count",
                "system.job.run.retry.interval", "system.job.run.lock.source.vm",
                "system.job.run.retry.critical.errors");

        final int maxRetryCount = Integer.parseInt(settings.get(0));
        final int retryIntervalMinutes = Integer.parseInt(settings.get(1));
        // Physical jobs always lock the source exclusively, whatever the setting says.
        final boolean lockSourceExclusively = Boolean.parseBoolean(settings.get(2))
                || job.getHvType().equals(CommonConstants.HvType.PHYSICAL);
        final boolean skipSwap = jobOptions.getSkipSwapFilesPartitions() == JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED;
        final boolean skipUnusedBlocks = jobOptions.getSkipUnusedBlocks() == JobOptions.SKIP_UNUSED_BLOCKS.ENABLED;

        // A missing critical-errors value counts as false, so critical errors are then not
        // retried.
        final boolean retryCriticalErrors = settings.get(3) != null && Boolean.parseBoolean(settings.get(3));

        for (String soVid : jobObjectToStep.keySet()) {

            // A stop before a step is reached leaves it and the remaining steps unreported and
            // unstarted.
            if (isStopped(jobRunContext)) {
                break;
            }

            // got a step to run
            final ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);

            // SKIP maps to SKIPPED and FAIL to FAILED for both the step and its logical steps, and
            // the strategy is told. Any other non-RUN type throws FeatureNotSupportedException,
            // which execute catches, returning a failed response.
            if (ExecutionStepMetadata.RUN_TYPE.RUN != stepMetadata.getRunType()) {
                // set step as skipped
                final JobExecutionStep.STATE newStepState;
                final LogicalStep.STATE logicalState;
                switch (stepMetadata.getRunType()) {
                case SKIP:
                    newStepState = JobExecutionStep.STATE.SKIPPED;
                    logicalState = LogicalStep.STATE.SKIPPED;
                    break;
                case FAIL:
                    newStepState = JobExecutionStep.STATE.FAILED;
                    logicalState = LogicalStep.STATE.FAILED;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
                }
                // prepare step
                JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                reportStepProgress(step, newStepState, null, null, false, runCount);
                finishLogicalStepRun(logicalState, step);
                // also report to action that we skipped
                jobObjectRunStrategy.onProcessingSkipped(jobRunContext, soVid, stepMetadata.getSrcInfo(), newStepState);
                // if the step is skipped, forward to next step
                continue;
            }

            // Look for parent before creating a new thread instead of the thread itself to prevent possible
            // deadlock when the thread is added to the RunnerThreadManager but the notify for this thread was
            // not called yet because the thread wasn't added yet.

            String parentSoVid = null;
            // Linear search through the parent map; the first parent whose child list holds this
            // vid wins. For example, with P mapped to [A, B], A gets parent P and an unlisted C
            // keeps null, so C is registered as a plain runner.
            if (!parentSourceObjectMap.containsKey(soVid)) {
                // find the parent whose children contain this item
                for (String key : parentSourceObjectMap.keySet()) {
                    if (parentSourceObjectMap.get(key).contains(soVid)) {
                        parentSoVid = key;
                        break;
                    }
                }
            }
            // A final copy so the runner lambda can capture it.
            final String finalParentSoVid = parentSoVid;
            // In order, the runner sets the log context for this thread, marks the step RUNNING
            // with a start time and runs the actions. On any Throwable it reloads the step, marks
            // it FAILED, closes the logical steps and cancels the transporter load requests for
            // this object. The finally block keeps the runner count correct even after a failure.
            Runnable runnable = () -> {
                // The body runs under the job's account; the lambda passed here must not throw,
                // which is why it catches Throwable itself.
                runAsService.runAsNoException(() -> {
                    try {
                        alerter.setJobInfo(parentJobInfo);
                        alerter.setLogPrefix(Options.prefixedBy(job, stepMetadata.getSrcInfo()));

                        alerter.l7info("services.jobrunner.job.action.jo.starting");
                        // preparing execution
                        JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                        reportStepProgress(step, JobExecutionStep.STATE.RUNNING, null,
                                DatetimeUtils.getCurrentDatetime(), false, runCount);
                        // get all action of the strategy.
                        runJobExecutionStepActions(soVid, jobObjectRunStrategy, jobRunContext);

                    } catch (Throwable failure) {
                        // on critical failure - cancel all
                        alerter.error(failure);
                        // Nested so that a failure while reporting the failure is only logged, and
                        // the transporter cancel and the finally block still run.
                        try {
                            // get brand new
                            JobExecutionStep step = getJobExecutionStepWithLogicalSteps(
                                    stepMetadata.getExecutionStepId());
                            reportStepProgress(step, JobExecutionStep.STATE.FAILED, runCount);
                            finishLogicalStepRun(LogicalStep.STATE.FAILED, step);
                        } catch (Throwable cleanupFailure) {
                            alerter.error(cleanupFailure);
                        }
                        // Only this object's source id is cancelled, so the other runners' pending
                        // requests are left in place.
                        transporterService.cancelAllWaitingTransporterLoadRequests(jobRunContext.getJob(),
                                CollectionUtils.arl(stepMetadata.getSrcInfo().getId()));
                    } finally {
                        // Must remove under the same key that was used to add (the parent vid, or
                        // none). The parent's waitForRunners call waits on the runners registered
                        // under that key, so a mismatch would leave the parent waiting or let it
                        // start early.
                        if (finalParentSoVid != null) {
                            runnerThreadManager.removeRunner(finalParentSoVid);
                        } else {
                            runnerThreadManager.removeRunner();
                        }
                        alerter.resetLogPrefix();
                        alerter.resetJobInfo();
                    }
                }, accountInfo);
            };

            alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());

            // create jo runer info
            Thread thread;
            // Each runner gets its own copy of the settings and the strategy's data-copy flag; the
            // thread is created here but started only after it is registered.
            JoRunnerInfo jobRunnerInfo = new JoRunnerInfo().setThread(thread = new Thread(runnable))
                    .setMaxRetryCount(maxRetryCount).setRetryIntervalMinutes(retryIntervalMinutes)
                    .setRetryCriticalErrors(retryCriticalErrors).setLockSourceExclusively(lockSourceExclusively)
                    .setSkipSwap(skipSwap).setSkipUnusedBlocks(skipUnusedBlocks)
                    .setHasDataCopy(jobObjectRunStrategy.hasDataCopy()).setStepMetadata(stepMetadata);
            // The localized name shows the job name cut to 30 characters, the job id and the
            // source name cut to 20 characters; StringUtils.left returns the whole string when it
            // is shorter.
            thread.setName(Lang.get("services.jobrunner.job.action.jo.thread.name", StringUtils.left(job.getName(), 30),
                    job.getId(), StringUtils.left(stepMetadata.getSrcInfo().getName(), 20)));

            // add it to map
            synchronized (LOCK) {
                // ensure we are still running
                if (isStopped(jobRunContext)) {
                    // Rechecked under LOCK because a stop may have come while this runner was
                    // being built. Breaking here means the thread is never registered or started,
                    // so nothing is left running that stop() cannot reach.
                    break;
                }
                // Put before the thread starts, because runJobExecutionStepActions reads this
                // entry by vid as soon as the thread runs.
                runnerInfo.put(soVid, jobRunnerInfo);
                if (finalParentSoVid != null) {
                    // Children are counted under their parent's vid; this is the registration the
                    // parent's waitForRunners call waits on.
                    runnerThreadManager.addRunner(finalParentSoVid);
                } else {
                    runnerThreadManager.addRunner();
                }
            }
            // start the runner
            thread.start();
        }

        // Waiting for child runners to finish before running the parent steps
        for (String soVid : parentObjectToStep.keySet()) {
            // Parents are dispatched only after every plain runner has been started and
            // registered, so a parent never waits on a child that has not been added yet.
            if (isStopped(jobRunContext)) {
                break;
            }
            final ExecutionStepMetadata stepMetadata = parentObjectToStep.get(soVid);
            // Same SKIP and FAIL handling as for plain objects; the three-argument
            // reportStepProgress sends no progress and no start time.
            if (ExecutionStepMetadata.RUN_TYPE.RUN != stepMetadata.getRunType()) {
                final JobExecutionStep.STATE newStepState;
                final LogicalStep.STATE logicalStepState;
                switch (stepMetadata.getRunType()) {
                case SKIP:
                    newStepState = JobExecutionStep.STATE.SKIPPED;
                    logicalStepState = LogicalStep.STATE.SKIPPED;
                    break;
                case FAIL:
                    newStepState = JobExecutionStep.STATE.FAILED;
                    logicalStepState = LogicalStep.STATE.FAILED;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
                }

                // prepare step
                JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                reportStepProgress(step, newStepState, runCount);
                finishLogicalStepRun(logicalStepState, step);

                // also report to action that we skipped
                jobObjectRunStrategy.onProcessingSkipped(jobRunContext, soVid, stepMetadata.getSrcInfo(), newStepState);

                // if the step is skipped, forward to next step
                continue;
            }

            // Unlike a plain runner, the parent first blocks until its children finish; it then
            // reports RUNNING and runs its own actions in the same way.
            Runnable runnable = () -> {
                runAsService.runAsNoException(() -> {
                    try {
                        // waiting for child steps to finish
                        runnerThreadManager.waitForRunners(soVid);

                        alerter.setJobInfo(parentJobInfo);
                        alerter.setLogPrefix(Options.prefixedBy(job, stepMetadata.getSrcInfo()));

                        alerter.l7info("services.jobrunner.job.action.jo.starting");
                        // preparing execution
                        JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                        reportStepProgress(step, JobExecutionStep.STATE.RUNNING, null,
                                DatetimeUtils.getCurrentDatetime(), false, runCount);
                        // get all action of the strategy.

                        runJobExecutionStepActions(soVid, jobObjectRunStrategy, jobRunContext);

                    } catch (Throwable failure) {
                        // on critical failure - cancel all
                        alerter.error(failure);
                        // On failure the parent step is reloaded with its logical steps, marked
                        // FAILED and its logical steps closed.
                        JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                        reportStepProgress(step, JobExecutionStep.STATE.FAILED, runCount);
                        finishLogicalStepRun(LogicalStep.STATE.FAILED, step);
                    } finally {
                        // Parents were added without a key, so they are removed without one; this
                        // drops the count the monitor loop waits on.
                        runnerThreadManager.removeRunner();
                        alerter.resetLogPrefix();
                        alerter.resetJobInfo();
                    }
                }, accountInfo);
            };

            alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());

            // create jo runer info
            Thread thread;
            JoRunnerInfo jobRunnerInfo = new JoRunnerInfo().setThread(thread = new Thread(runnable))
                    .setMaxRetryCount(maxRetryCount).setRetryIntervalMinutes(retryIntervalMinutes)
                    .setRetryCriticalErrors(retryCriticalErrors).setLockSourceExclusively(lockSourceExclusively)
                    .setSkipSwap(skipSwap).setSkipUnusedBlocks(skipUnusedBlocks).setStepMetadata(stepMetadata);
            thread.setName(Lang.get("services.jobrunner.job.action.jo.thread.name", StringUtils.left(job.getName(), 30),
                    job.getId(), StringUtils.left(stepMetadata.getSrcInfo().getName(), 20)));

            // add it to map
            synchronized (LOCK) {
                // ensure we are still running
                if (isStopped(jobRunContext)) {
                    break;
                }
                runnerInfo.put(soVid, jobRunnerInfo);
                // Registered as a plain runner, so the monitor loop keeps running until the parent
                // has finished as well.
                runnerThreadManager.addRunner();
            }
            // start the runner
            thread.start();
        }

        // main loop for monitoring progress and step running
        int sleptWithoutDumpingStats = 0;
        int sleptWithoutReportDataCopy = 0;
        // With exactly one runner the faster dump rate is used, so a lone remaining object shows
        // progress more often.
        int dumpStatsRate = runnerThreadManager.getRunner() == 1 ? CommonConstants.TIMEOUT_DUMP_FAST_STATS : CommonConstants.TIMEOUT_DUMP_STATS;
        while (true) {
            // Only in MAIN_RUN and only while not yet stopped: once the schedule end time has
            // passed, the stopping event is raised once and every runner is stopped; the stop flag
            // set there keeps this branch from firing again.
            if (!jobRunContext.isStopped() && runMode == RUN_MODE.MAIN_RUN
                    && !jobRunContext.isScheduleEndTimeInLimits()) {
                JobTypeDescriptor descriptor = eventRenderingService
                        .describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                        new JobExecutionStoppingEvent(jobRunContext.getJob(),
                                Lang.get("services.jobrunner.job.run.schedule"), descriptor));
                runStopSequenceForAllVms(jobRunContext, JobRunTask.STOP_REASON.JOB_SCHEDULE_LIMIT);
            }

            // check if need to continue

            if (runnerThreadManager.getRunner() == 0) {
                // Runners are added before they start and removed in their finally block, so a
                // count of zero means every started runner has ended, or that none was started
                // because every step was skipped or the job was already stopped.
                break;
            }

            // sleep
            int sleepTime = (jobRunContext.isStopped() || runnerThreadManager.getRunner() == 1) ? CommonConstants.TIMEOUT_WAIT_FAST_STEPS : CommonConstants.TIMEOUT_WAIT_STEPS;
            // wake up every second or ASAP if pending stop

            // report to progress listener
            if (sleptWithoutDumpingStats >= dumpStatsRate) {
                // The calculator is advanced by the full dump interval before reading, and the
                // rate is recomputed because the number of runners may have dropped to one since
                // the last dump.
                sleptWithoutDumpingStats = 0;
                progressCalculator.update(dumpStatsRate);
                progressListener.report(progressCalculator.getProgress());

                dumpStatsRate = runnerThreadManager.getRunner() == 1 ? CommonConstants.TIMEOUT_DUMP_FAST_STATS : CommonConstants.TIMEOUT_DUMP_STATS;
            }
            // let jobRunStatistics statistic report info
            if (runMode == RUN_MODE.MAIN_RUN && sleptWithoutReportDataCopy >= CommonConstants.TIMEOUT_REPORT_DATA_COPY) {
                sleptWithoutReportDataCopy = 0;
                jobRunStatistics.reportNextLiveJobDataCopy();
            }

            // sleepTime is the fast wait when stopping or when a single runner remains, otherwise
            // the normal wait. For instance, were sleepTime 1000 and the dump rate 3000, the
            // counter would read 0, 1000, 2000 and then 3000, so the dump happens on the fourth
            // pass. An interrupt ends monitoring at once without waiting for the runners.
            try {
                Thread.sleep(sleepTime);
                sleptWithoutDumpingStats += sleepTime;
                sleptWithoutReportDataCopy += sleepTime;
            } catch (InterruptedException e) {
                break;
            }
        }
        // clean
        synchronized (LOCK) {
            // Cleared under LOCK so later stop() or post() calls find no runners from this cycle.
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }

        // Success here only means monitoring ended; per-object failures are carried by the step
        // states and the events each runner raised.
        return RunJobActionResponse.succeeded();
    }

    /**
     * Runs the full workflow for one object inside its runner thread. It builds the object run
     * context from the runner entry, gets the action lists from the strategy and computes progress
     * spans. It then loops main run plus cleanup while retries are requested, runs the post-run
     * actions once, declares the final state and closes the logical step run. Exceptions thrown
     * here are handled by the calling runnable, which marks the step FAILED.
     */
    private void runJobExecutionStepActions(String sourceObjectVid, JobObjectRunStrategy jobObjectRunStrategy,
            JobRunContext jobRunContext) throws JobRunnerException {

        final SourceObject sourceObject = (SourceObject) InventoryUtils.get(gr, sourceObjectVid);

        // A vid that no longer resolves is logged and thrown; the runner's catch block then
        // reports the step as FAILED.
        if (sourceObject == null) {
            alerter.l7error("services.jobrunner.job.action.jo.missing.source", sourceObjectVid);
            throw new JobRunnerException(
                    Lang.get("services.jobrunner.job.action.jo.missing.source.exception", sourceObjectVid));
        }
        Job job = gr.reattach(sourceObject.getJob());
        final JobObjectRunStrategy.ACTION_TYPE targetActionType = JobObjectRunStrategy.ACTION_TYPE.RUN;
        final GetJobObjectActionsResponse getJobObjectActionsResponse = jobObjectRunStrategy
                .getJobObjectActions(targetActionType, sourceObject, jobRunContext);

        final JoRunnerInfo currentRunnerInfo;
        synchronized (LOCK) {
            // Always present because the entry is put before the thread starts, as long as the vid
            // built from the object matches the map key.
            currentRunnerInfo = runnerInfo.get(InventoryTypeService.toVid(sourceObject));
        }
        final ExecutionStepMetadata stepMetadata = currentRunnerInfo.getStepMetadata();
        final SourceObjectInfo sourceObjectInfo = stepMetadata.getSrcInfo();
        JobExecutionStep jobExecutionStep = getJobExecutionStepWithLogicalSteps(
                stepMetadata.getExecutionStepId());

        // Logical-step handling is turned off when the step failed to load or has no logical
        // steps.
        boolean hasLogicalStepRun = jobExecutionStep != null && jobExecutionStep.hasLogicalSteps();
        // attach jo run context
        final JobObjectRunContext jobObjectRunContext = new JobObjectRunContext(jobRunContext, sourceObject,
                sourceObjectInfo, currentRunnerInfo.isLockSourceExclusively(), currentRunnerInfo.isSkipSwap(),
                currentRunnerInfo.getMaxRetryCount(), jobExecutionStep, stepMetadata.getPriority(),
                currentRunnerInfo.isSkipUnusedBlocks());
        // Stored on the runner entry because post() and every request built for this object read
        // the context from there.
        currentRunnerInfo.setJobObjectRunContext(jobObjectRunContext);

        // Stays -1 until the main run begins, so the initial progress report below carries -1; it
        // then counts main-run attempts from 1.
        int runCount = -1; // run count for main (retry) or cleanup run, -1 if post run
        // Counts federated attempts, one per target repository tried; it starts at 1 and is
        // compared with the federated maximum in getFailedRetryType.
        int runFederatedRetryCount = 1;
        // The retry interval setting is in minutes; for example 5 minutes gives 300000 ms to wait
        // on the sleep lock.
        final long retryInMs = TimeUnit.MINUTES.toMillis(currentRunnerInfo.getRetryIntervalMinutes());
        // Already in milliseconds and used instead of the normal interval when a federated retry
        // is chosen.
        final long retryInMsForFederatedRepository = currentRunnerInfo.getRetryIntervalForFederatedRepository();

        // Set to false when a failure will not be retried or the retry wait is interrupted; a
        // STOPPED result leaves the loop through the break at the end instead.
        boolean canContinueJoActionWorkflow = true;
        // 5 stages:
        // 1) Main run - base on response either decide to retry ot continue
        // 2) Cleanup run - run only relevant cleanup
        // 3) Retry - continue to main run
        // 4) Post run
        // 5) Declare done

        final List<? extends SupportsMainJoRun> mainRunActions = getJobObjectActionsResponse.getMainRunActions();
        final List<? extends SupportsPostJoRun> postRunActions = getJobObjectActionsResponse.getPostRunActions();
        // The main-run actions that also implement cleanup, in main-run order. This list is only
        // used for weights and the workflow dump; the actions that actually get cleaned up are
        // collected per pass.
        final List<? extends SupportsCleanupJoRun> cleanupRunActions = detectCleanupRunActions(mainRunActions);

        // Keyed by the action's simple class name, so a second failure of the same class replaces
        // the first reason. It is cleared before each retry, so only the last pass and the post
        // run decide the final state.
        final Map<String, String> failedActions = new HashMap<>(2);
        // The strategy's default result is what gets declared when no main-run action sets a
        // result, for example when the list is empty.
        JobObjectRunStrategy.ACTION_RESULT lastResult = getJobObjectActionsResponse.getDefaultActionResult();
        EventConstants.ACTIVITY activity = getJobObjectActionsResponse.getDefaultActivity();

        final DateTime runStartTime = DatetimeUtils.getCurrentDatetime();

        // The same listener is attached to every main and post action just before it runs, so a
        // stop reaches whichever action is current.
        JobObjectStopListenerImpl jsl = createJobStopListener(jobObjectRunContext);

        // report started event
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceObject.getSourceVid());
        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingStartedEvent(job,
                sourceObjectInfo, descriptor, jobRunContext.getJobExecutionId()));

        // Progress starts at the start constant and each action moves it forward by its own span;
        // a retry resets it to the start.
        int progress = CommonConstants.JO_RUN_PROGRESS_START;
        // prepare work log printer
        final GetTotalWorkflowWeightResponse weightHolder = getTotalWorkflowWeight(mainRunActions, cleanupRunActions,
                postRunActions, jobRunContext, jobObjectRunContext);
        // Printed before anything runs, so the log shows the planned actions and the share of
        // progress each was given.
        printWorkflow(mainRunActions, cleanupRunActions, postRunActions, weightHolder);
        reportStepProgress(jobExecutionStep, progress, false, runCount);

        // main run and retry
        runCount = 1;
        // Each pass runs the main actions from the first one, then the cleanup queued in that
        // pass; a requested retry waits and repeats the pass, anything else falls through to the
        // post run.
        while (canContinueJoActionWorkflow) {
            boolean willRetry = false;
            boolean willRetryFederated = false;
            boolean isSuccess = true;
            boolean firstAction = true;
            List<SupportsCleanupJoRun> actionsThatNeedCleanup = new ArrayList<>();
            // The normal interval is the default; a federated failure switches it to the federated
            // interval for this pass only.
            long retryTime = retryInMs;
            LogicalStep.STEP startLogicalStep = null;
            mainRunAction: for (int i = 0; i < mainRunActions.size(); i++) {
                final SupportsMainJoRun jobObjectAction = mainRunActions.get(i);
                // On the first action of each pass the INIT logical step is marked running and
                // becomes the fallback step for finishLogicalStep.
                if (firstAction && hasLogicalStepRun) {
                    startLogicalStep = LogicalStep.STEP.INIT;
                    startLogicalStep(startLogicalStep, jobExecutionStep, runCount);
                    firstAction = false;
                }
                synchronized (LOCK) {
                    // The stop check and the listener attachment happen under LOCK. A stop found
                    // here ends the pass as STOPPED with no retry; actions not yet run are not
                    // queued for cleanup, because the tail loop below is not reached.
                    if (isStopped(jobObjectRunContext)) {
                        lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                        willRetry = false;
                        break mainRunAction;
                    } else {
                        // attach stop listener.
                        ((JobObjectAction) jobObjectAction).setStopListener(jsl);
                    }
                }

                // allocate progress and run
                int maxProgress = progress + weightHolder.getProgressSpanMainRun(jobObjectAction);

                // Only a non-null start step replaces the current one, so an action with none
                // keeps the previous step as fallback; the call below returns at once for a null
                // step.
                if (Objects.nonNull(jobObjectAction.getStartLogicalStep(i, job.getType()))) {
                    startLogicalStep = jobObjectAction.getStartLogicalStep(i, job.getType());
                }
                startLogicalStep(jobObjectAction.getStartLogicalStep(i, job.getType()), jobExecutionStep, runCount);
                final RunJobObjectActionResponse response = invokeJobObjectAction(jobObjectAction, currentRunnerInfo,
                        jobExecutionStep, progress, maxProgress, startLogicalStep, runCount);

                // set progress to allocated position
                progress = maxProgress;

                // A data-copy action always sets the activity used in events; any other action
                // only fills it in while it is still empty or NONE.
                if (jobObjectAction instanceof DataCopyAction) {
                    activity = ((JobObjectAction) jobObjectAction).getActivityType();
                }

                if (Objects.isNull(activity) || EventConstants.ACTIVITY.NONE.equals(activity)) {
                    activity = ((JobObjectAction) jobObjectAction).getActivityType();
                }
                final LogicalStep.STATE finalLogicalState;
                // The result is kept in lastResult, which later decides the retry handling and the
                // declared state of the object.
                switch (lastResult = response.getResult()) {
                case OK:
                    // Only cleanup modes AFTER_SUCCESSFUL_EXECUTION and ALWAYS queue an action
                    // after success; other modes get no cleanup on this path.
                    if (jobObjectAction instanceof SupportsCleanupJoRun) {
                        switch (((SupportsCleanupJoRun) jobObjectAction).getCleanupMode()) {
                        case AFTER_SUCCESSFUL_EXECUTION:
                        case ALWAYS:
                            actionsThatNeedCleanup.add((SupportsCleanupJoRun) jobObjectAction);
                            break;
                        }
                    }
                    finalLogicalState = LogicalStep.STATE.SUCCEEDED;
                    break;
                case FAILED:
                    // check if action can be retried
                    isSuccess = false;
                    // A failure can be retried normally, retried on another federated target
                    // repository, or not at all, as decided by getFailedRetryType.
                    FederatedBackupState federatedBackupState = getFederatedBackupState(jobObjectRunContext);
                    RETRY_TYPE retryType = getFailedRetryType(response, currentRunnerInfo, runCount, runFederatedRetryCount,
                            federatedBackupState);
                    willRetry = retryType.willRetry();
                    willRetryFederated = retryType.willRetryFederated();

                    retryTime = willRetryFederated ? retryInMsForFederatedRepository : retryInMs;

                    // Before a federated retry the failure is raised as an error event and the
                    // copy-related post actions are run again to set up the next target. The
                    // descriptor is rebuilt in the argument list, so later events in this run use
                    // the new one.
                    if (willRetryFederated) {
                        handleBeforeRetryForFederatedRepository(federatedBackupState, postRunActions, currentRunnerInfo,
                                jobExecutionStep, progress, maxProgress, response.getReason(), response.getPluginEventId(),
                                descriptor = eventRenderingService
                                    .describe(activity, job.getHvType(), sourceObject.getSourceVid()));
                    }

                    // add to list to write errors
                    String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                    // Recorded even when a retry follows, but cleared before the retry starts.
                    failedActions.put(actionName, response.getReason());

                    // write error
                    notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response,
                            jobRunContext.getJobExecutionId());
                    // A retried failure raises a failed event flagged as retrying, with the wait
                    // time; otherwise the workflow is marked to end after this pass's cleanup.
                    if (willRetry) {
                        // Measured from runStartTime, so it covers every attempt so far and not
                        // only this action.
                        int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime())
                                .getSeconds();
                        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                                new JobObjectProcessingFailedEvent(job, sourceObjectInfo,
                                        wrapReason(actionName, response.getReason()), secondSpent, true, retryTime,
                                        descriptor, jobRunContext.getJobExecutionId()));
                    } else {
                        // mark to no continue with main run
                        canContinueJoActionWorkflow = false;
                    }
                    // The step itself is reported FAILED right away; a later retry reports it
                    // WAITING and then RUNNING again.
                    finalLogicalState = LogicalStep.STATE.FAILED;
                    // report job step as failed
                    reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, null, null, false, runCount);
                    break;
                case WAITING:
                    // A WAITING result is retried only when the strategy answers TRUE; null counts
                    // as no. Such a retry keeps the run count and waits only 1 ms.
                    if (Boolean.TRUE.equals(jobObjectRunStrategy.shouldRetryOnWaitingResponse(jobObjectRunContext))) {
                        willRetry = true;
                    }
                    finalLogicalState = LogicalStep.STATE.RUNNING;
                    break;
                case STOPPED:
                    // A stopped action counts as unsuccessful for cleanup, and a STOPPED result
                    // ends the pass without a retry.
                    isSuccess = false;
                    finalLogicalState = LogicalStep.STATE.STOPPED;
                    break;
                case SKIPPED:
                case SKIP_RUN:
                    finalLogicalState = LogicalStep.STATE.SKIPPED;
                    break;
                // An unknown result propagates out of this method; the runner's catch block then
                // marks the step FAILED.
                default:
                    throw new FeatureNotSupportedException("unknown action result type: " + lastResult);
                }
                // A null finish step is only acted on for FAILED, in which case the current start
                // logical step is marked failed.
                finishLogicalStep(jobObjectAction.getFinishLogicalStep(job.getType()), finalLogicalState, jobExecutionStep,
                        runCount, startLogicalStep);
                // Any result other than OK or SKIPPED, SKIP_RUN included, ends the pass. The
                // current action and the ones after it are queued for cleanup only when their mode
                // is ALWAYS. For example, with A(ALWAYS) OK, B(AFTER_SUCCESSFUL_EXECUTION) failing
                // and C(ALWAYS) not run, the queue is [A, C].
                if (!(lastResult == JobObjectRunStrategy.ACTION_RESULT.OK ||
                        lastResult == JobObjectRunStrategy.ACTION_RESULT.SKIPPED)) {
                    for (int j = i; j < mainRunActions.size(); j++) {
                        if (mainRunActions.get(j) instanceof SupportsCleanupJoRun &&
                                ((SupportsCleanupJoRun) mainRunActions.get(j)).getCleanupMode()
                                        == SupportsCleanupJoRun.MODE.ALWAYS) {
                            actionsThatNeedCleanup.add((SupportsCleanupJoRun) mainRunActions.get(j));
                        }
                    }
                    break mainRunAction;
                }
            }
            // cleanup
            for (int i = actionsThatNeedCleanup.size() - 1; i >= 0; i--) {
                final SupportsCleanupJoRun jobObjectAction = actionsThatNeedCleanup.get(i);
                if (Objects.isNull(activity) || EventConstants.ACTIVITY.NONE.equals(activity)) {
                    activity = ((JobObjectAction) jobObjectAction).getActivityType();
                }
                int maxProgress = progress + weightHolder.getProgressSpanCleanupRun(jobObjectAction);
                final RunJobObjectActionResponse response = invokeJobObjectCleanupAction(jobObjectAction,
                        currentRunnerInfo, jobExecutionStep, progress, maxProgress, isSuccess);
                progress = maxProgress;
                switch (response.getResult()) {
                case FAILED:
                    String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                    failedActions.put(actionName, response.getReason());
                    notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response,
                            jobRunContext.getJobExecutionId());
                    break;
                }
            }

            // Set on every pass, so the federated state only asks for another target repository
            // when this pass chose a federated retry.
            final FederatedBackupState federatedBackupState = getFederatedBackupState(jobObjectRunContext);
            if (federatedBackupState != null) {
                federatedBackupState.setRetryToSelectOtherTargetRepository(willRetryFederated);
            }

            if (willRetry) {
                // sleep for retry time
                if (isStopped(jobObjectRunContext)) {
                    lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                    canContinueJoActionWorkflow = false;
                    break;
                }
                // The failures of the pass being retried are dropped, so a later success is not
                // reported as failed.
                failedActions.clear();
                // Only a real retry, not a WAITING one, opens a new run: the run count rises, the
                // old logical step run is closed, and a fresh WAITING set of logical steps is
                // added for the new run count.
                if (lastResult != JobObjectRunStrategy.ACTION_RESULT.WAITING) {
                    runCount++;
                    jobObjectRunContext.increaseRetryCount();
                    if (hasLogicalStepRun) {
                        LogicalStep.STATE finishLogicalState;
                        switch (lastResult) {
                        case OK:
                            finishLogicalState = LogicalStep.STATE.SUCCEEDED;
                            break;
                        case STOPPED:
                            finishLogicalState = LogicalStep.STATE.STOPPED;
                            break;
                        default:
                            finishLogicalState = LogicalStep.STATE.FAILED;
                            break;
                        }
                        finishLogicalStepRun(finishLogicalState, jobExecutionStep);
                    }
                    // The integration is picked by hypervisor type and asked for the logical steps
                    // that match the job type and the source's inventory type; an empty or null
                    // list adds no steps.
                    JobExecutionStepIntegration integration = integrationLocatorService
                            .getIntegrations(JobExecutionStepIntegration.class).get(job.getHvType());
                    HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceObject.getSourceVid())
                            .getType();

                    List<LogicalStep.STEP> steps = integration.getLogicalSteps(job.getType(), hasTypeId);
                    List<LogicalStep> logicalSteps = null;
                    if (steps != null && !steps.isEmpty()) {
                        logicalSteps = new ArrayList<>();
                        for (LogicalStep.STEP logicalStep : steps) {
                            logicalSteps.add(new LogicalStep(logicalStep, LogicalStep.STATE.WAITING)
                                    .setProcessedItem(0L)
                                    .setNewProcessedItem(0L)
                                    .setJobExecutionStep(jobExecutionStep)
                                    .setRunCount(runCount));
                        }
                    }
                    // Reloaded so the new steps are added to the persisted list, then saved with
                    // the new run count and reloaded again so the next pass works on the stored
                    // state.
                    jobExecutionStep = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                    if (jobExecutionStep != null) {
                        List<LogicalStep> previousLogicalSteps = jobExecutionStep.getLogicalSteps();
                        if (logicalSteps != null) {
                            previousLogicalSteps.addAll(logicalSteps);
                            jobExecutionStep.setLogicalSteps(previousLogicalSteps);
                        }
                        jobExecutionStep.setRunCount(runCount);
                        gr.save(jobExecutionStep);
                        jobExecutionStep = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                    }
                }

                // report job step as waiting
                progress = CommonConstants.JO_RUN_PROGRESS_START;
                // The step shows WAITING with its progress reset while the runner sleeps.
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.WAITING, progress, null, false, runCount);

                // The normal message shows runCount - 1, the number of retries so far: after the
                // first failure runCount becomes 2 and the log reads retry 1 of the maximum.
                if (willRetryFederated) {
                    alerter.l7info("services.jobrunner.job.action.jo.sleep.federated", retryTime / 1000,
                        runFederatedRetryCount, currentRunnerInfo.getMaxRetryCountForFederatedRepository());
                } else {
                    alerter.l7info("services.jobrunner.job.action.jo.sleep", retryTime / 1000, runCount - 1,
                        currentRunnerInfo.getMaxRetryCount());
                }
                DateTime sleepStart = DatetimeUtils.getCurrentDatetime();
                try {
                    // WAITING waits just 1 ms; a normal retry waits retryTime, and a zero interval
                    // does not wait at all. stop() calls notifyAll on this lock, which cuts the
                    // wait short; the stop is then seen at the next action's check. An interrupt
                    // clears the loop flag, so the continue below leaves the loop.
                    synchronized (currentRunnerInfo.getSleepLock()) {
                        if (lastResult == JobObjectRunStrategy.ACTION_RESULT.WAITING) {
                            currentRunnerInfo.getSleepLock().wait(1);
                        } else if (retryTime > 0) {
                            currentRunnerInfo.getSleepLock().wait(retryTime);
                        }
                    }
                } catch (InterruptedException e) {
                    lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                    canContinueJoActionWorkflow = false;
                }
                DateTime sleepEnd = DatetimeUtils.getCurrentDatetime();
                // The wait is logged as an OK main-run entry, so the results dump shows time spent
                // between attempts.
                JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(
                        Lang.get("services.jobrunner.job.action.jo.sleep.step"),
                        JobObjectProcessingLogEntry.TYPE.MAIN_RUN, JobObjectRunStrategy.ACTION_RESULT.OK,
                        Seconds.secondsBetween(sleepStart, sleepEnd).getSeconds());
                currentRunnerInfo.reportProcessingLogEntry(statistics);

                // report job step as running
                progress = CommonConstants.JO_RUN_PROGRESS_START;
                // Reported with writeDataCopyInfo set, which in MAIN_RUN also saves the step's
                // data-copy figures.
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.RUNNING, progress, null, true, runCount);

                // A federated retry restarts normal retry counting for the new target. For
                // example, with a maximum of 2, attempts 1 and 2 retry normally, attempt 3 goes
                // federated, runCount rises to 4 and is reset here to 1.
                if (lastResult != JobObjectRunStrategy.ACTION_RESULT.WAITING && willRetryFederated) {
                    runFederatedRetryCount++;
                    runCount = 1;
                    jobObjectRunContext.resetRetryCount();
                }
                // retry
                continue;
            }

            // did not request retry, finish main run.
            break;
        }

        // perform post run
        for (SupportsPostJoRun jobObjectAction : postRunActions) {
            // attach stop listener.
            ((JobObjectAction) jobObjectAction).setStopListener(jsl);

            // Post actions run once after the main loop, whether it ended in success, failure or
            // stop. Like cleanup, they can only fill in the activity while it is still empty or
            // NONE.
            if (Objects.isNull(activity) || EventConstants.ACTIVITY.NONE.equals(activity)) {
                activity = ((JobObjectAction) jobObjectAction).getActivityType();
            }

            final int maxProgress = progress + weightHolder.getProgressSpanPostRun(jobObjectAction);
            final RunJobObjectActionResponse response = invokeJobObjectPostAction(jobObjectAction, currentRunnerInfo,
                    jobExecutionStep, progress, maxProgress);

            // set progress to allocated position
            progress = maxProgress;

            // Post failures count toward the final state like main-run failures, but do not change
            // lastResult.
            switch (response.getResult()) {
            case FAILED:
                String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                failedActions.put(actionName, response.getReason());
                // write error
                notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response,
                        jobRunContext.getJobExecutionId());
                break;
            }
        }

        // write work results
        printWorkflowResults(currentRunnerInfo.getProcessingLogEntries());

        // declare state of action
        declareJobObjectState(job, sourceObjectInfo, jobExecutionStep, failedActions, lastResult, descriptor,
                runStartTime, runCount);

        // Data-copy figures are saved only in the main run and only when the strategy has a data
        // copy.
        if (runMode == RUN_MODE.MAIN_RUN && currentRunnerInfo.isHasDataCopy()) {
            // Saving data copy write speed
            saveDataCopyInfo(jobExecutionStep);
        }

        // finish the logical step run with the final result
        if (hasLogicalStepRun) {
            // Unlike the mapping used before a retry, SKIPPED also counts as success here;
            // WAITING, SKIP_RUN and FAILED all close the logical step run as FAILED.
            LogicalStep.STATE finishLogicalState;
            switch (lastResult) {
            case OK:
            case SKIPPED:
                finishLogicalState = LogicalStep.STATE.SUCCEEDED;
                break;
            case STOPPED:
                finishLogicalState = LogicalStep.STATE.STOPPED;
                break;
            default:
                finishLogicalState = LogicalStep.STATE.FAILED;
                break;
            }
            finishLogicalStepRun(finishLogicalState, jobExecutionStep);
        }
    }

    /**
     * Any recorded failure forces FAILED unless the last result was SKIP_RUN. The reason text
     * joins the wrapped reasons with ", " in HashMap iteration order, not the order of failure;
     * for example A with "x" and B with no reason give two wrapped entries separated by a comma.
     * Each state then raises its event, except WAITING, and sets progress to the end constant.
     */
    private void declareJobObjectState(Job job, SourceObjectInfo sourceObjectInfo, JobExecutionStep jobExecutionStep,
            Map<String, String> failedActions, JobObjectRunStrategy.ACTION_RESULT lastResult,
            JobTypeDescriptor descriptor, DateTime runStartTime, int runCount) {
        int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
        String reason = "";
        final JobObjectRunStrategy.ACTION_RESULT finalState;
        if (lastResult != JobObjectRunStrategy.ACTION_RESULT.SKIP_RUN && !failedActions.isEmpty()) {
            finalState = JobObjectRunStrategy.ACTION_RESULT.FAILED;
            // we got failures, build up the failure string
            Iterator<String> iterator = failedActions.keySet().iterator();
            while (iterator.hasNext()) {
                String actionName = iterator.next();
                reason += wrapReason(actionName, failedActions.get(actionName));
                if (iterator.hasNext()) {
                    reason += ", ";
                }
            }
        } else {
            finalState = lastResult;
        }
        JobExecution jobExecution = jobExecutionStep.getJobExecution();
        switch (finalState) {
        case OK:
        case SKIPPED: {
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingSucceededEvent(job,
                    sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));
            // update jobExecution
            reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.SUCCEEDED, CommonConstants.JO_RUN_PROGRESS_END, null, false, runCount);
            break;
        }
        // Raised as a final failure: the retry flag is false and the retry time is 0, unlike the
        // event raised when a retry follows.
        case FAILED:
            // report done failed report failure (reason is empty if not failed action
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new
                    JobObjectProcessingFailedEvent(job, sourceObjectInfo, reason,
                    secondSpent, false, 0L, descriptor, jobExecution.getId()));
            // update jobExecution
            reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, CommonConstants.JO_RUN_PROGRESS_END, null, false, runCount);
            break;
        // WAITING only updates the step; no event is raised.
        case WAITING:
            // update jobExecution
            reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.WAITING, CommonConstants.JO_RUN_PROGRESS_END, null, false, runCount);
            break;
        case STOPPED:
            // report done stopped
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                    new JobObjectProcessingStoppedEvent(job, sourceObjectInfo, secondSpent, descriptor,
                            jobExecution.getId()));
            // update jobExecution
            reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.STOPPED, CommonConstants.JO_RUN_PROGRESS_END, null, false, runCount);
            break;
        case SKIP_RUN: {
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingSkippedEvent
                    (job, sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));
            // update jobExecution
            reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.SKIPPED, CommonConstants.JO_RUN_PROGRESS_END, null, false, runCount);
            break;
        }

        // The step is marked FAILED before the exception, so an unknown result never leaves it
        // RUNNING.
        default:
            // throw exception for unknown actions
            reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, CommonConstants.JO_RUN_PROGRESS_END, null, false, runCount);
            throw new FeatureNotSupportedException("unknown response type");
        }
    }

    /**
     * Copies this step's speed, totals, last-retry totals, duration and bandwidth limit from the
     * run statistics into a single request to the step service.
     */
    private void saveDataCopyInfo(JobExecutionStep jobExecutionStep) {
        StepRuntimeInfo stepRuntimeInfo = jobRunStatistics.getStepRuntimeInfo(jobExecutionStep.getId());
        ReportStepDataCopyProgressRequest request = new ReportStepDataCopyProgressRequest()
                .setJobExecutionStep(jobExecutionStep).setSpeed(stepRuntimeInfo.getCurrentSpeed()).
                        setDataTransferredUncompressed(stepRuntimeInfo.getTotalDataCopiedUncompressed())
                .setDataTransferred(stepRuntimeInfo.getTotalDataCopied())
                .setDataTransferredUncompressedLastRetry(stepRuntimeInfo.getTotalDataCopiedUncompressedLastRetry())
                .setDataTransferredLastRetry(stepRuntimeInfo.getTotalDataCopiedLastRetry())
                .setDuration(stepRuntimeInfo.getCurrentDataCopyDuration())
                .setBandwidthLimit(stepRuntimeInfo.getBandwidthLimit());

        jobExecutionStepService.reportStepDataCopyProgress(request);
    }

    /**
     * Collects each action's weight per phase and their total. An action that is in both the main
     * and cleanup lists is counted once in each. For example, main A=30 and B=50, cleanup B=20 and
     * post C=0 give a total of 100.
     */
    private GetTotalWorkflowWeightResponse getTotalWorkflowWeight(
            List<? extends SupportsMainJoRun> mainRunActions, List<? extends SupportsCleanupJoRun> cleanupRunActions,
            List<? extends SupportsPostJoRun> postRunActions, JobRunContext jobRunContext,
            JobObjectRunContext jobObjectRunContext) {
        int totalWeight = 0;
        Map<SupportsMainJoRun, Integer> mainRunActionWeight = new HashMap<>(mainRunActions.size());
        Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight = new HashMap<>(mainRunActions.size());
        Map<SupportsPostJoRun, Integer> postRunActionWeight = new HashMap<>(postRunActions.size());

        // main run
        for (SupportsMainJoRun action : mainRunActions) {
            int weight = action.getRunWeight(jobObjectRunContext);
            mainRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        // cleanup run
        for (SupportsCleanupJoRun action : cleanupRunActions) {
            int weight = action.getCleanupRunWeight(jobObjectRunContext);
            cleanupRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        // post run
        for (SupportsPostJoRun action : postRunActions) {
            int weight = action.getPostRunWeight(jobObjectRunContext);
            postRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        return new GetTotalWorkflowWeightResponse(totalWeight, mainRunActionWeight, cleanupRunActionWeight,
                postRunActionWeight);
    }

    private void reportStepProgress(JobExecutionStep step, JobExecutionStep.STATE state, int runCount) {
        reportStepProgress(step, state, null, null, false, runCount);
    }

    private void reportStepProgress(JobExecutionStep step, Integer progress, boolean writeDataCopyInfo, int runCount) {
        reportStepProgress(step, null, progress, null, writeDataCopyInfo, runCount);
    }

    /**
     * A null step is ignored. In MAIN_RUN the request carries progress, start time, state and run
     * count; in POST_RUN it carries progress only. Persistence errors are only logged, so the
     * calculator and statistics below are still updated.
     */
    private void reportStepProgress(
            JobExecutionStep step, @N JobExecutionStep.STATE state,
            @N Integer progress, @N DateTime started, boolean writeDataCopyInfo, int runCount) {

        if (step == null) {
            return;
        }

        try {
            final ReportStepProgressRequest stepRequest;
            // the post run reports the progress only
            switch (runMode) {
            case MAIN_RUN:
                stepRequest = new ReportStepProgressRequest().setJobExecutionStep(step).setProgress(progress)
                        .setStarted(started).setState(state).setRunCount(runCount);
                break;
            case POST_RUN:
                stepRequest = new ReportStepProgressRequest().setJobExecutionStep(step).setProgress(progress);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
            }

            jobExecutionStepService.reportStepProgress(stepRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Progress goes to the calculator in both modes; state changes reach the run statistics
        // only in the main run.
        if (progress != null) {
            progressCalculator.reportJobObjectProgress(step.getId(), progress);
        }
        if (state != null && runMode == RUN_MODE.MAIN_RUN) {
            jobRunStatistics.reportJobObjectState(step.getId(), state);
        }
        if (Boolean.TRUE.equals(writeDataCopyInfo) && runMode == RUN_MODE.MAIN_RUN) {
            saveDataCopyInfo(step);
        }
    }

    /**
     * Returns whatever the step service returns for the batch of logical step updates.
     */
    private boolean reportLogicalStepProgress(JobExecutionStep step, List<LogicalStepInfo> logicalStepsInfo,
            int runCount) {
        return jobExecutionStepService.reportLogicalStep(step, logicalStepsInfo, runCount);
    }

    /**
     * Passes the action's progress span along with the logical step so the service can place the
     * reported progress inside that span.
     */
    private boolean reportLogicalStepProgress(JobExecutionStep step, @N Integer progress, LogicalStep.STEP logicalStep,
            int runCount, int progressStart, int progressFinish) {
        return jobExecutionStepService.reportLogicalStep(step, progress, logicalStep, runCount, progressStart, progressFinish);
    }

    /**
     * Builds the request, publishes the action as current so stop() and post() can reach it, runs
     * it, times it, logs the result and a processing entry, and sets the step to maxProgress.
     */
    private RunJobObjectActionResponse invokeJobObjectAction(SupportsMainJoRun action,
            JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep, Integer progress, Integer maxProgress,
            LogicalStep.STEP step, int runCount) {

        // Data-copy figures are written with progress only for a DataCopyAction on a strategy that
        // has a data copy.
        boolean writeDataCopyInfo = action instanceof DataCopyAction && currentRunnerInfo.isHasDataCopy();

        // create job object run action request that allows to check status and report work progress back.
        RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep,
                progress, maxProgress, writeDataCopyInfo, step, runCount);

        DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(action).getSimpleName();
        // Progress is kept in hundredths of a percent, so 2500 logs as 25.0.
        alerter.l7info("services.jobrunner.job.action.jo.run", targetName,
                progress / 100.0F, maxProgress / 100.0F);
        // From here until the reset below, stop() can stop this action and post() can forward
        // messages to it.
        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        // Invoke action with the request
        RunJobObjectActionResponse response = action.run(request);
        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(progressListener);
        DateTime end = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        // report performance
        response.setSecondsSpent(secondsSpent);
        alerter.l7info("services.jobrunner.job.action.jo.done", targetName, response.getResult(), secondsSpent,
                response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName,
                JobObjectProcessingLogEntry.TYPE.MAIN_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);
        // Progress is set to the full span even when the action reported less or failed, so the
        // next action starts at its own spot.
        reportStepProgress(jobExecutionStep, maxProgress, writeDataCopyInfo, runCount); // set to final position
        return response;
    }

    /**
     * Same flow as the main-run invoke but calls postRun, builds the request with no logical step
     * and run count 0, and reports the final progress with -1; it is also called from the
     * federated retry preparation.
     */
    private RunJobObjectActionResponse invokeJobObjectPostAction(SupportsPostJoRun action,
            JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep, int progress, int maxProgress) {
        // create job object run action request that allows to check status and report work progress back.
        RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep,
                progress, maxProgress, false, null, 0);

        int runCount = -1;

        DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(action).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.jo.post", targetName,
                progress / 100.0F, maxProgress / 100.0F);
        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        // Invoke action with the request
        RunJobObjectActionResponse response = action.postRun(request);
        // The progress listener is cleared as well, so a later stop() cannot stop it for this
        // runner.
        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(null);
        DateTime end = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        // report performance
        response.setSecondsSpent(secondsSpent);
        alerter.l7info("services.jobrunner.job.action.jo.post.done", targetName, response.getResult(), secondsSpent,
                response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName,
                JobObjectProcessingLogEntry.TYPE.POST_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);
        reportStepProgress(jobExecutionStep, maxProgress, false, runCount); // set to final position

        return response;
    }

    /**
     * Same flow again for cleanup; before the run, the shared object context is told whether the
     * main run succeeded.
     */
    private RunJobObjectActionResponse invokeJobObjectCleanupAction(SupportsCleanupJoRun action,
            JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep, int progress, int maxProgress,
            boolean isSuccess) {
        // create job object run action request that allows to check status and report work progress back.
        RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep,
                progress, maxProgress, false, null, 0);
        // The request's context is the runner's stored JobObjectRunContext, so the flag stays set
        // on that shared object after this call.
        request.getContext().setSuccess(isSuccess);

        int runCount = -1;

        DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(action).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.jo.cleanup", targetName,
                progress / 100.0F, maxProgress / 100.0F);
        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        // Invoke action with the request
        RunJobObjectActionResponse response = action.runCleanupAfterMainRun(request);
        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(null);
        DateTime end = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        // report performance
        response.setSecondsSpent(secondsSpent);
        alerter.l7info("services.jobrunner.job.action.jo.cleanup.done", targetName, response.getResult(), secondsSpent,
                response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName,
                JobObjectProcessingLogEntry.TYPE.CLEANUP_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);
        reportStepProgress(jobExecutionStep, maxProgress, false, runCount); // set to final position

        return response;
    }

    /**
     * The stop flag is set first so each runner's stop check sees it, then every current action is
     * stopped and sleeping runners are woken, and last the job's waiting transporter requests are
     * cancelled.
     */
    private void runStopSequenceForAllVms(JobRunContext jobRunContext, JobRunTask.STOP_REASON reason) {
        // set stopped flag
        jobRunContext.setStopped(true, reason);
        // stop all runners.
        stop(JobRunTask.STOP_TYPE.ALL, Collections.emptySet());
        // remove waiting threads from VmTransporterService.
        transporterService.cancelAllWaitingTransporterLoadRequests(jobRunContext.getJob(), null);
    }

    /**
     * In the main run a job counts as stopped when it was stopped or its schedule end time has
     * passed; in the post run it never does.
     */
    private boolean isStopped(JobRunContext context) {
        final boolean isStopped;
        switch (runMode) {
        case MAIN_RUN:
            isStopped = context.isStopped() || !context.isScheduleEndTimeInLimits();
            break;
        case POST_RUN:
            isStopped = false; // we don't care it's the post run
            break;
        default:
            throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return isStopped;
    }

    /**
     * Same rule for one object, using the object's stop flag and its parent context's schedule
     * limits.
     */
    private boolean isStopped(JobObjectRunContext jobObjectRunContext) {
        final boolean isStopped;
        switch (runMode) {
        case MAIN_RUN:
            isStopped = jobObjectRunContext.isStopped() || !jobObjectRunContext.getParentContext()
                    .isScheduleEndTimeInLimits();
            break;
        case POST_RUN:
            isStopped = false; // we don't care it's the post run
            break;
        default:
            throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return isStopped;
    }

    /**
     * In the post run the listener gets no context, so post actions are not tied to the object's
     * stop state.
     */
    private JobObjectStopListenerImpl createJobStopListener(JobObjectRunContext jobObjectRunContext) {
        final JobObjectStopListenerImpl listener;
        switch (runMode) {
        case MAIN_RUN:
            listener = new JobObjectStopListenerImpl(jobObjectRunContext);
            break;
        case POST_RUN:
            listener = new JobObjectStopListenerImpl(null);
            break;
        default:
            throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return listener;
    }

    /**
     * Lists each action with its share of progress per phase; a span of 2500 prints as "25.0%".
     */
    private void printWorkflow(List<? extends SupportsMainJoRun> mainRunActions,
            List<? extends SupportsCleanupJoRun> cleanupRunActions, List<? extends SupportsPostJoRun> postRunActions,
            GetTotalWorkflowWeightResponse weightHolder) {
        String mainRun = "", cleanupRun = "", postRun = "";
        for (SupportsMainJoRun action : mainRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            mainRun += targetName + ", " + weightHolder.getProgressSpanMainRun(action) / 100.0F
                    + "%\n";
        }
        for (SupportsCleanupJoRun action : cleanupRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            cleanupRun += targetName + ", " + weightHolder.getProgressSpanCleanupRun(action) / 100.0F
                    + "%\n";
        }
        for (SupportsPostJoRun action : postRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            postRun += targetName + ", " + weightHolder.getProgressSpanPostRun(action) / 100.0F
                    + "%\n";
        }
        alerter.l7info("services.jobrunner.job.action.workflow.dump", mainRun, cleanupRun, postRun);
    }

    /**
     * Builds one localized entry per logged action or wait, in the order they were reported, and
     * logs them together.
     */
    private void printWorkflowResults(List<JobObjectProcessingLogEntry> processingLogEntries) {
        String results = "";
        for (JobObjectProcessingLogEntry entry : processingLogEntries) {
            results += Lang.get("services.jobrunner.job.action.workflow.results.dump.entry", entry.getAction(),
                    entry.getResult(), entry.getType(), entry.getSecondsSpent());
        }
        alerter.l7info("services.jobrunner.job.action.workflow.results.dump", results);
    }

    /**
     * Keeps the main-run actions that also implement cleanup, in their original order.
     */
    private List<? extends SupportsCleanupJoRun> detectCleanupRunActions(List<? extends SupportsMainJoRun> mainRunActions) {
        final List<SupportsCleanupJoRun> cleanupActions = new ArrayList<>(mainRunActions.size());
        for (Object action : mainRunActions) {
            if (action instanceof SupportsCleanupJoRun) {
                cleanupActions.add((SupportsCleanupJoRun) action);
            }
        }
        return cleanupActions;
    }

    /**
     * The progress listener is given the span from progress to maxProgress and forwards each
     * report to reportStepProgress. A logical-step callback is added only when a logical step is
     * given and the job is not an OFFICE365 job. The state listener forwards only non-terminal
     * states, leaving terminal states to declareJobObjectState.
     */
    private RunJobObjectActionRequest createJobObjectRunActionRequest(JoRunnerInfo currentRunnerInfo,
            JobExecutionStep jobExecutionStep, final int progress, final int maxProgress, boolean writeDataCopyInfo,
            @N LogicalStep.STEP step, final int runCount) {

        final ExecutionStepMetadata stepMetadata = currentRunnerInfo.getStepMetadata();

        // normal listener
        final ProgressListener progressListener = ProgressListener.createHighPrecisionWithPartialProgress(progress,
                maxProgress, (report) -> reportStepProgress(jobExecutionStep, report, writeDataCopyInfo, runCount),
                !Objects.isNull(step)
                        && !Objects.equals(CommonConstants.HvType.OFFICE365, jobExecutionStep.getJob().getHvType())
                        ? (report) -> reportLogicalStepProgress(jobExecutionStep, report, step, runCount, progress, maxProgress)
                        : null);

        final StepStateListener stepStateListener = new StepStateListener() {

            @Override
            public void reportJobObjectState(JobExecutionStep.STATE state) {
                if (!state.isTerminal()) {
                    reportStepProgress(jobExecutionStep, state, runCount);
                }
            }

            @Override
            public boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
                return reportLogicalStepProgress(jobExecutionStep, logicalStepsInfo, runCount);
            }
        };

        final StepTransportModeListener stepTransportModeListener = new StepTransportModeListener(jobExecutionStep, jobExecutionStepService);

        // Wrap listener to prevent direct manipulation
        return new RunJobObjectActionRequest().setContext(currentRunnerInfo.getJobObjectRunContext())
                .setJobObjectRunListener(
                        new JobObjectRunListener(
                                stepMetadata.getExecutionStepId(),
                                progressListener,
                                stepStateListener,
                                jobRunStatistics,
                                stepTransportModeListener,
                                jobExecutionStepService
                        )
                );
    }

    /**
     * Raised as a warning per failed action; the object's final failure is raised separately in
     * declareJobObjectState.
     */
    private void notifyActionFailure(
            Job job, SourceObjectInfo sourceObjectInfo, JobTypeDescriptor descriptor, String actionName,
            RunJobObjectActionResponse response, Long jobExecutionId) {
        alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectActionFailedEvent(job, sourceObjectInfo,
                descriptor, actionName, response.getReason(), response.getSecondsSpent(), jobExecutionId));
    }

    /**
     * A null or empty reason uses the message with the action name only; otherwise the reason is
     * included.
     */
    private String wrapReason(String actionName, String reason) {
        String fullReason;
        if (reason != null && !reason.isEmpty()) {
            fullReason = Lang.get("services.jobrunner.job.action.jo.reason2", actionName, reason);
        } else {
            fullReason = Lang.get("services.jobrunner.job.action.jo.reason1", actionName);
        }
        return fullReason;
    }

    /**
     * Marks the given logical step as running; a null step or a step without logical steps does
     * nothing.
     */
    private void startLogicalStep(LogicalStep.STEP step, JobExecutionStep jobExecutionStep, int runCount) {
        if (!jobExecutionStep.hasLogicalSteps() || Objects.isNull(step)) {
            return;
        }
        updateLogicalStep(step, LogicalStep.STATE.RUNNING, jobExecutionStep, runCount);
    }

    /**
     * Null-safe, unlike the start and finish helpers, because it is called with steps loaded by
     * getJobExecutionStepWithLogicalSteps, which returns null on failure.
     */
    private void finishLogicalStepRun(LogicalStep.STATE finishState, JobExecutionStep jobExecutionStep) {
        if (jobExecutionStep == null || !jobExecutionStep.hasLogicalSteps()) {
            return;
        }

        jobExecutionStepService.finishLogicalStepRun(jobExecutionStep, finishState);
    }

    /**
     * The guard reads as no logical steps, or no step and not FAILED. So a null step with FAILED
     * falls back to startLogicalStep, while a null step with SUCCEEDED does nothing.
     */
    private void finishLogicalStep(LogicalStep.STEP step, LogicalStep.STATE state, JobExecutionStep jobExecutionStep,
            int runCount, LogicalStep.STEP startLogicalStep) {
        if (!jobExecutionStep.hasLogicalSteps() || Objects.isNull(step) && state != LogicalStep.STATE.FAILED) {
            return;
        }
        if (Objects.isNull(step)) {
            step = startLogicalStep;
        }
        updateLogicalStep(step, state, jobExecutionStep, runCount);
    }

    /**
     * Final check before the service call, so both the start and finish paths skip a null step.
     */
    private void updateLogicalStep(LogicalStep.STEP step, LogicalStep.STATE state, JobExecutionStep jobExecutionStep,
            int runCount) {
        if (!jobExecutionStep.hasLogicalSteps() || Objects.isNull(step)) {
            return;
        }
        jobExecutionStepService.updateLogicalStep(jobExecutionStep, step, state, runCount);
    }

    /**
     * The one-element array carries the result out of the lambda, which can only capture
     * effectively final variables. The logical steps are initialized inside the read, and any
     * exception is logged and turned into null.
     */
    private JobExecutionStep getJobExecutionStepWithLogicalSteps(Long jobExecutionStepId) {
        try {
            final JobExecutionStep[] jobExecutionStep = new JobExecutionStep[1];
            gr.read(() -> {
                jobExecutionStep[0] = gr.get(JobExecutionStep.class, jobExecutionStepId);
                gr.initialize(jobExecutionStep[0].getLogicalSteps());
            });
            return jobExecutionStep[0];
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Perform specific tasks before RETRY for federated repository.
     *
     * @param federatedBackupState - current federated backup state.
     * @param postRunActions - list of post run actions to perform during retries.
     * @param currentRunnerInfo - information about current runner task.
     * @param jobExecutionStep - Current job execution step.
     * @param progress - current progress.
     * @param maxProgress - max progress.
     * @param failedReason - reason for current retry.
     * @param pluginEventId - plugin's error event id.
     * @param descriptor - job type descriptor.
     */
    private void handleBeforeRetryForFederatedRepository(
            FederatedBackupState federatedBackupState, List<? extends SupportsPostJoRun> postRunActions,
            JoRunnerInfo currentRunnerInfo, JobExecutionStep jobExecutionStep,
            final int progress, final int maxProgress, String failedReason,
            NotificationService.ID pluginEventId, JobTypeDescriptor descriptor) {

        // Resolves the source item for the event, turns the plugin's event id and reason into the
        // federated reason text for the current target repository, and raises it as an error
        // event.
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr,
                currentRunnerInfo.getJobObjectRunContext().getSourceObject().getSourceVid());
        failedReason = federatedErrorHandingService.getFederatedRepositoryReason(pluginEventId, failedReason,
                                                                                 federatedBackupState.getTargetRepository());
        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError363(
            jobExecutionStep.getJob(),
            sourceItem,
            federatedBackupState.getTargetRepository(),
            federatedBackupState.getFederatedRepository(), descriptor, failedReason));

        // Only data-copy and target-selection post actions are run again here; they prepare the
        // copy for the retry and apply the next target. Their progress is reported within the
        // current action's span.
        for (SupportsPostJoRun postJoRun : postRunActions) {
            if (postJoRun instanceof AbstractDataCopy || postJoRun instanceof SelectTargetBackupRepository) {
                // Re-run post copy action to prepare data copy action to re-run.
                // And apply the next target region.
                invokeJobObjectPostAction(postJoRun, currentRunnerInfo, jobExecutionStep, progress, maxProgress);
            }
        }
    }

    /**
     * Get failed retry type for current action.
     * @param response - last job object run response.
     * @param currentRunnerInfo - current runner information.
     * @param runCount - number of run.
     * @param runFederatedRetryCount - number of federated retry.
     * @param federatedBackupState - current federated backup state.
     * @return Failed retry type for current failed action
     */
    private RETRY_TYPE getFailedRetryType(RunJobObjectActionResponse response,
                                                 JoRunnerInfo currentRunnerInfo,
                                                 int runCount,
                                                 int runFederatedRetryCount,
                                                 FederatedBackupState federatedBackupState) {
        // The federated option needs a target-repository-related error, a remaining available
        // member and a federated attempt count within the maximum.
        RETRY_TYPE retryType = RETRY_TYPE.NONE;

        final boolean isFederatedRepositoryError = isFederatedRepositoryRetryError(response, federatedBackupState);
        final boolean hasAvailableMemberRemain = federatedBackupState != null
                && federatedBackupState.hasAvailableMemberRemain();
        final boolean canRetryFederated = isFederatedRepositoryError
                && hasAvailableMemberRemain
                && runFederatedRetryCount <= currentRunnerInfo.getMaxRetryCountForFederatedRepository();

        // A response marked as not retryable, with critical-error retries turned off, can only go
        // federated. Otherwise normal retries are used while runCount is within the maximum, then
        // federated. For example, with a maximum of 3, runCount 3 gives NORMAL and runCount 4
        // gives FEDERATED or NONE.
        if (!response.getCanRetry() && !currentRunnerInfo.isRetryCriticalErrors()) {
            if (canRetryFederated) {
                retryType = RETRY_TYPE.FEDERATED;
            }
        } else if (runCount <= currentRunnerInfo.getMaxRetryCount()) {
            retryType = RETRY_TYPE.NORMAL;
        } else if (canRetryFederated) {
            retryType = RETRY_TYPE.FEDERATED;
        }
        return retryType;
    }

    /**
     * Checks if current error is a federated repository error.
     * @param response - last job object run response.
     * @param federatedBackupState - current federated backup state.
     * @return true if the failed action is safe to retry to select a new target repository
     */
    private boolean isFederatedRepositoryRetryError(RunJobObjectActionResponse response,
                                                           FederatedBackupState federatedBackupState) {
        // False whenever the object has no federated state, whatever the response says.
        return federatedBackupState != null && response.isRelatedToTargetRepository();
    }

    private FederatedBackupState getFederatedBackupState(JobObjectRunContext jobObjectRunContext) {
        // Backup copy jobs keep their federated state in FederatedBackupCopyState and other jobs
        // in FederatedBackupState; either lookup can return null.
        if (Job.TYPE.BACKUP_COPY.equals(jobObjectRunContext.getJob().getType())) {
            return jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
        }
        return jobObjectRunContext.getActionState(FederatedBackupState.class);
    }

    /**
     * FEDERATED counts as a retry too, so willRetry is true for both NORMAL and FEDERATED and
     * false only for NONE.
     */
    private enum RETRY_TYPE {
        NONE, NORMAL, FEDERATED;

        public boolean willRetry() {
            return !NONE.equals(this);
        }

        public boolean willRetryFederated() {
            return FEDERATED.equals(this);
        }
    }

}
