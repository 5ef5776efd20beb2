/*
 * Runs the main pass of a realtime replication job. For each job object in the execution-step
 * state it either finalises a skip or fail step at once, or builds a run context, marks the step
 * running, picks a starting state and starts a replication runner thread under the tenant's system
 * identity. Started runners are recorded in runnerInfo and counted in runnerThreadManager under
 * LOCK, which stop() also takes to halt their progress listeners and wake sleeping runners. Runner
 * progress flows back through the listeners built in createJobObjectRunActionRequest into
 * reportStepProgress, which updates the step record, the ProgressCalculator and JobRunStatistics.
 * After the loop the action waits for counted runners, unless the job is stopped; then it records
 * who stopped it and drops the bookkeeping.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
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
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStartedEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.RunnerThreadManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a fresh instance, so the runner map, counter and
 * statistics fields below belong to one instance rather than being shared across lookups.
 */
@Component(RunRealtimeReplicationActions.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class RunRealtimeReplicationActions extends AbstractJobAction implements SupportsMainRun {

	public static final String BEAN_NAME = "RunRealtimeReplicationActions";


	/**
	 * runMode is final and set to MAIN_RUN, so the MAIN_RUN branches in reportStepProgress, stop
	 * and isStopped are the ones taken.
	 */
	private enum RUN_MODE {MAIN_RUN, POST_RUN}

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	@Autowired
	private BeanFactory beanFactory;
	@Autowired
	private JobExecutionStepService jobExecutionStepService;
	@Autowired
	private EventRenderingService eventRenderingService;
	@Autowired
	private RealtimeReplicationJobService realtimeReplicationJobService;
	/**
	 * Guards runnerInfo and runnerThreadManager, which execute fills while stop() reads them.
	 */
	private final Object LOCK = new Object();
	private final RUN_MODE runMode = RUN_MODE.MAIN_RUN;
	private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();
	/**
	 * Keyed by source object vid; holds only runners registered during the current execute call,
	 * since execute clears it first.
	 */
	private final Map<String, RealtimeReplicationJoRunnerInfo> runnerInfo = new HashMap<>(20);
	/**
	 * Both set at the start of execute and read later by the progress callbacks through
	 * reportStepProgress.
	 */
	private JobRunStatistics jobRunStatistics;
	private ProgressCalculator progressCalculator;

	@Override
	public RunJobActionResponse run(RunJobActionRequest request) {
		return execute(request);
	}

	private RunJobActionResponse execute(RunJobActionRequest request) {
		JobRunContext jobRunContext = request.getContext();
		ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
		Map<String, ExecutionStepMetadata> jobObjectToSteps = executionSteps.getJobObjectToStep();
		ProgressListener progressListener = request.getJobRunListener().getProgressListener();
		EventJobInfo parentJobInfo = alerter.getJobInfo();

		// Clears anything left from an earlier execute on this instance before any new runner is
		// counted.
		synchronized (LOCK) {
			runnerInfo.clear();
			runnerThreadManager.resetRunner();
		}
		jobRunStatistics = jobRunContext.getJobRunStatistics();
		// The calculator is built over every step's metadata, including steps that are skipped or
		// failed below without a runner.
		progressCalculator = new ProgressCalculator(jobObjectToSteps.values());
		try {
			Job job = gr.reattach(jobRunContext.getJob());
			List<String> settings = settingsService.getValues("system.job.run.lock.source.vm");
			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// first value leaves the source unlocked.
			boolean lockSourceExclusively = Boolean.parseBoolean(settings.get(0));

			for (String soVid : jobObjectToSteps.keySet()) {
				// Returning here still passes through the finally block, which records the
				// stopping user and resets the runner bookkeeping.
				if (isStopped(jobRunContext)) {
					return RunJobActionResponse.succeeded();
				}

				ExecutionStepMetadata stepMetadata = jobObjectToSteps.get(soVid);
				// Steps not marked RUN get a final state written directly and never start a
				// runner: SKIP becomes SKIPPED, FAIL becomes FAILED, and any other type throws
				// FeatureNotSupportedException, which the SettingServiceException catch does not
				// take, so it leaves execute after the finally block has run.
				if (stepMetadata.getRunType() != ExecutionStepMetadata.RUN_TYPE.RUN) {
					JobExecutionStep.STATE newStepState;
					switch (stepMetadata.getRunType()) {
						case SKIP:
							newStepState = JobExecutionStep.STATE.SKIPPED;
							break;
						case FAIL:
							newStepState = JobExecutionStep.STATE.FAILED;
							break;
						default:
							throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
					}
					JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
					ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest()
							.setJobExecutionStep(step)
							.setState(newStepState);
					jobExecutionStepService.reportStepProgress(requestReportStepProgress);
					continue;
				}

				SourceObject sourceObject = InventoryUtils.get(gr, soVid);
				SourceObjectInfo sourceObjectInfo = stepMetadata.getSrcInfo();
				// Null when the step lookup fails; reportStepProgress then returns without doing
				// anything for this object.
				JobExecutionStep jobExecutionStep = getJobExecutionStep(stepMetadata.getExecutionStepId());
				JobOptions jobOptions = gr.reattach(job.getJobOptions());
				boolean isSkipUnusedBlocks = JobOptions.SKIP_UNUSED_BLOCKS.ENABLED.equals(jobOptions.getSkipUnusedBlocks());
				JobObjectRunContext jobObjectRunContext = new JobObjectRunContext(jobRunContext, sourceObject, sourceObjectInfo, true, 0, jobExecutionStep, isSkipUnusedBlocks);
				int progress = 0;
				// The step is marked RUNNING at 0 with data copy info written before the runner
				// exists, so the step shows as running even if preparation fails below.
				reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.RUNNING, progress, null, true);
				JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceObject.getSourceVid());
				alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingStartedEvent(job, sourceObjectInfo, descriptor, jobRunContext.getJobExecutionId()));

				try {
					String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
					RunnerThreadManager localRunnerThreadManager = runnerThreadManager;
					alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());
					final RealtimeReplicationRunner runner;
					RealtimeReplicationJoRunnerInfo jobRunnerInfo = new RealtimeReplicationJoRunnerInfo()
							.setThread((runner = (RealtimeReplicationRunner) beanFactory.getBean("RealtimeReplicationRunner")))
							.setLockSourceExclusively(lockSourceExclusively)
							.setStepMetadata(stepMetadata)
							.setCurrentProgressListener(progressListener);
					// The runner's progress listener maps its reports onto the range 0 to 100 for
					// this object.
					RunJobObjectActionRequest runJobObjectActionRequest = createJobObjectRunActionRequest(stepMetadata, jobObjectRunContext, jobRunContext.getJobRunStatistics(),
							jobExecutionStep, progress, 100, true);
					// The stop check and the registration share one lock, so stop() cannot walk
					// runnerInfo between them; break leaves the whole loop without counting this
					// runner.
					synchronized (LOCK) {
						if (isStopped(jobRunContext)) {
							break;
						}
						runnerInfo.put(soVid, jobRunnerInfo);
						// Counted before start() so waitForRunners includes it; the catch block
						// takes the count back if the thread never starts.
						runnerThreadManager.addRunner();
					}

					JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
					// Starting state: CHECK_REPLICA by default; FAILED when checkIoFilter returns
					// no VM; on a resumed execution, REAL_TIME_REPLICATION only if the object has
					// a non-null, non-empty realtime session id and the session status call
					// succeeds, otherwise FAILED. For example, a resumed execution whose object
					// has a null session id starts in FAILED.
					RunRealtimeReplicationItem.STATE localState = RunRealtimeReplicationItem.STATE.CHECK_REPLICA;
					VirtualMachine sourceVm = realtimeReplicationJobService.checkIoFilter(sourceObject, runJobObjectActionRequest.getContext().getSrcInfo());

					if (sourceVm == null) {
						localState = RunRealtimeReplicationItem.STATE.FAILED;
					} else if (jobExecution.getIsResume()) {
						// A source object that is not a JobObject throws ClassCastException here,
						// which the catch below logs before moving to the next object.
						JobObject jobObject = (JobObject) sourceObject;
						if (jobObject.getRealtimeSessionId() != null && !jobObject.getRealtimeSessionId().isEmpty()) {
							VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
							GetSessionStatusResponse response = realtimeReplicationJobService.getSessionStatus(jobObject, sourceItem, request.getJobRunListener().getProgressListener());
							if (response.isSuccessful()) {
								localState = RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION;
							} else {
								localState = RunRealtimeReplicationItem.STATE.FAILED;
							}
						} else {
							localState = RunRealtimeReplicationItem.STATE.FAILED;
						}
					}
					// Copied to a local the anonymous closure can capture, since localState is
					// reassigned above.
					RunRealtimeReplicationItem.STATE finalLocalState = localState;
					new RunAsClosure() {
						@Override
						public <T> T execute() throws Exception {
							RunRealtimeReplicationItem runRealtimeReplicationItem = new RunRealtimeReplicationItem()
									.setExecutionStepMetadata(stepMetadata)
									.setJobObjectRunContext(jobObjectRunContext)
									.setRunnerThreadManager(localRunnerThreadManager)
									.setRunJobActionRequest(request)
									.setState(finalLocalState)
									.setRunJobObjectActionRequest(runJobObjectActionRequest);
							runner.setRunRealtimeReplicationItem(runRealtimeReplicationItem);
							runner.setJobInfo(parentJobInfo);
							runner.start();
							return null;
						}
					}.runAsSystem(tenantUuid);
				} catch (Throwable throwable) {
					// Any failure while preparing or starting one object is logged and the loop
					// goes on to the next object.
					alerter.error(throwable);
					// A runner counted above but never started is uncounted here, or waitForRunners
					// would wait for it for ever.
					synchronized (LOCK) {
						RealtimeReplicationJoRunnerInfo counted = runnerInfo.get(soVid);
						// NEW means start() was never reached for this registered runner; a
						// missing entry means it was never counted, so there is nothing to undo.
						if (counted != null && counted.getThread().getState() == Thread.State.NEW) {
							runnerThreadManager.removeRunner();
						}
					}
				}
			}
		} catch (SettingServiceException e) {
			// A settings read failure ends the run before any object is processed; the finally
			// block still runs and success is returned.
			alerter.error(e);
		} finally {
			if (!isStopped(jobRunContext)) {
				// The stop state is checked again here, so a stop that arrives after the loop
				// skips the wait and drops runner tracking instead.
				runnerThreadManager.waitForRunners();
			} else {
				// if the job was stopped, record the stopping user in the job execution
				if (isStopped(jobRunContext)) {
					realtimeReplicationJobService.updateStoppedByUserIdInJobExecution(request);
				}
				synchronized (LOCK) {
					// Forgets started runners without waiting for them; each runner keeps the
					// manager reference it was given.
					runnerInfo.clear();
					runnerThreadManager.resetRunner();
				}
			}
		}
		// Succeeds even when individual objects failed; per-object outcomes are carried by their
		// step states.
		return RunJobActionResponse.succeeded();
	}

	/**
	 * Builds the listeners a runner reports through: a high-precision progress listener mapped
	 * onto progress..maxProgress that forwards each value to reportStepProgress, a state listener
	 * that forwards only non-terminal states, and a transport mode listener bound to the step.
	 * Logical step reports are declined by returning false.
	 */
	private RunJobObjectActionRequest createJobObjectRunActionRequest(ExecutionStepMetadata stepMetadata, JobObjectRunContext jobObjectRunContext, JobRunStatistics jobRunStatistics, JobExecutionStep jobExecutionStep, int progress, int maxProgress, boolean writeDataCopyInfo) {
		// listener to report progress
		ProgressListener progressListener = ProgressListener.createHighPrecision(progress, maxProgress, reported ->
				reportStepProgress(jobExecutionStep, reported, writeDataCopyInfo));
		StepStateListener stepStateListener = new StepStateListener() {
			@Override
			public void reportJobObjectState(JobExecutionStep.STATE state) {
				if (!state.isTerminal()) {
					reportStepProgress(jobExecutionStep, state);
				}
			}

			@Override
			public boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
				return false;
			}
		};
		StepTransportModeListener stepTransportModeListener = new StepTransportModeListener(jobExecutionStep, jobExecutionStepService);
		return new RunJobObjectActionRequest()
				.setContext(jobObjectRunContext)
				.setJobObjectRunListener(new JobObjectRunListener(stepMetadata.getExecutionStepId(), progressListener, stepStateListener, this.jobRunStatistics, stepTransportModeListener, jobExecutionStepService));
	}

	private void reportStepProgress(JobExecutionStep step, JobExecutionStep.STATE state) {
		reportStepProgress(step, state, null, null, false);
	}

	private void reportStepProgress(JobExecutionStep step, Integer progress, boolean writeDataCopyInfo) {
		reportStepProgress(step, null, progress, null, writeDataCopyInfo);
	}

	/**
	 * Null state, progress or start time are passed on as null in the request. Progress is scaled
	 * by 100 before use, so a report of 37 is stored and given to the calculator as 3700. A
	 * failing service call is logged and does not stop the calculator, statistics and data copy
	 * updates that follow.
	 */
	private void reportStepProgress(JobExecutionStep step, @N JobExecutionStep.STATE state, @N Integer progress, @N DateTime started, boolean writeDataCopyInfo) {
		if (step == null) {
			return;
		}
		if (progress != null) {
			progress *= 100;
		}
		try {
			ReportStepProgressRequest stepRequest;
			switch (runMode) {
				case MAIN_RUN:
					stepRequest = new ReportStepProgressRequest()
							.setJobExecutionStep(step)
							.setProgress(progress)
							.setStarted(started)
							.setState(state);
					break;
				case POST_RUN:
					stepRequest = new ReportStepProgressRequest()
							.setJobExecutionStep(step)
							.setProgress(progress);
					break;
				default:
					throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
			}
			jobExecutionStepService.reportStepProgress(stepRequest);
		} catch (Throwable t) {
			alerter.error(t);
		}
		if (progress != null) {
			progressCalculator.reportJobObjectProgress(step.getId(), progress);
		}
		if (state != null && runMode == RUN_MODE.MAIN_RUN) {
			jobRunStatistics.reportJobObjectState(step.getId(), state);
		}
		// With writeDataCopyInfo set, every progress report also saves a fresh data copy snapshot
		// of the step.
		if (Boolean.TRUE.equals(writeDataCopyInfo) && runMode == RUN_MODE.MAIN_RUN) {
			saveDataCopyInfo(step);
		}
	}

	/**
	 * Copies the step's current speed, total and last-retry transferred amounts (compressed and
	 * uncompressed), copy duration and bandwidth limit from the run statistics into a data copy
	 * progress request. It runs outside the try in reportStepProgress, so its exceptions reach the
	 * caller.
	 */
	private void saveDataCopyInfo(JobExecutionStep jobExecutionStep) {
		StepRuntimeInfo stepRuntimeInfo = jobRunStatistics.getStepRuntimeInfo(jobExecutionStep.getId());
		ReportStepDataCopyProgressRequest request = new ReportStepDataCopyProgressRequest().setJobExecutionStep(jobExecutionStep)
				.setSpeed(stepRuntimeInfo.getCurrentSpeed())
				.setDataTransferredUncompressed(stepRuntimeInfo.getTotalDataCopiedUncompressed())
				.setDataTransferred(stepRuntimeInfo.getTotalDataCopied())
				.setDataTransferredUncompressedLastRetry(stepRuntimeInfo.getTotalDataCopiedUncompressedLastRetry())
				.setDataTransferredLastRetry(stepRuntimeInfo.getTotalDataCopiedLastRetry())
				.setDuration(stepRuntimeInfo.getCurrentDataCopyDuration())
				.setBandwidthLimit(stepRuntimeInfo.getBandwidthLimit());
		jobExecutionStepService.reportStepDataCopyProgress(request);
	}

	/**
	 * Logs and returns null on any lookup failure, so callers get a null step instead of an
	 * exception.
	 */
	private JobExecutionStep getJobExecutionStep(Long jobExecutionStepId) {
		try {
			JobExecutionStep jobExecutionStep;
			jobExecutionStep = gr.get(JobExecutionStep.class, jobExecutionStepId);
			return jobExecutionStep;
		} catch (Exception e) {
			alerter.error(e);
			return null;
		}
	}

	@Override
	public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
		if (runMode != RUN_MODE.MAIN_RUN) {
			return;
		}
		synchronized (LOCK) {

			Collection<RealtimeReplicationJoRunnerInfo> runners = runnerInfo.values();
			for (RealtimeReplicationJoRunnerInfo runnerInfo : runners) {
				if (!sourceVids.isEmpty()) {
					String sourceVid = runnerInfo.getStepMetadata().getSrcInfo().getVid();
					if (sourceVids.contains(sourceVid)) {
						continue;
					}
				}

				ProgressListener currentProgressListener = runnerInfo.getCurrentProgressListener();

				if (currentProgressListener != null) {
					currentProgressListener.stop();
				}
				// notifyAll must be called while holding that same monitor, or it throws
				// IllegalMonitorStateException.
				synchronized (runnerInfo.getSleepLock()) {
					runnerInfo.getSleepLock().notifyAll();
				}
			}
		}
	}

	private boolean isStopped(JobRunContext context) {
		boolean isStopped;
		switch (runMode) {
			case MAIN_RUN:
				// In the main run a job counts as stopped when the context says so or when its
				// schedule end time is no longer within limits, so an expired schedule window also
				// stops the loop.
				isStopped = context.isStopped() || !context.isScheduleEndTimeInLimits();
				break;
			case POST_RUN:
				isStopped = false;
				break;
			default:
				throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
		}
		return isStopped;
	}

	@Override
	public int getRunWeight(JobRunContext jobRunContext) {
		return 100;
	}
}
