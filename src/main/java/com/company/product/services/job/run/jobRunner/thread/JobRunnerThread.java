/*
 * Runs a worker loop that takes job run tasks from a blocking queue and executes each one under
 * the task's account info. For a RUN task it claims the job through JobExecutionService, creates
 * an execution and starts it through JobRunnerService, raising events for skipped,
 * failed-to-create and failed runs. Once the job is accepted, a finally block releases it and runs
 * post-job tasks. currentTask, guarded by LOCK, records which job the thread is on. stopJob,
 * postJobMessage and the two query methods reach JobRunnerService only when their job id matches
 * that task. setQueue must be called before the thread starts.
 */
package com.company.product.services.job.run.jobRunner.thread;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionCreationFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionRunningEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.events.ScheduledRunSkippedAlreadyRunningEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionResponse;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance per bean request, so each worker has its own queue
 * reference and currentTask.
 */
@Component("JobRunnerThread")
@Scope("prototype")
public class JobRunnerThread extends StoppableThread {
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;
	@Autowired
	private JobExecutionService jobExecutionService;
	@Autowired
	private JobService jobService;
	@Autowired
	private RunAsService runAsService;
	@Autowired
	private JobRunnerService jobRunnerService;
	@Autowired
	private GenericResolver gr;

	@Autowired
	protected EventRenderingService eventRenderingService;

	/**
	 * A SHUTDOWN task taken from this queue ends run.
	 */
	private BlockingQueue<JobRunTask> queue;
	/**
	 * Serialises changes to currentTask with the calls that act on the current job, so a stop or
	 * message cannot reach JobRunnerService after the task has been cleared.
	 */
	private final Object LOCK = new Object();
	/**
	 * Volatile so getCurrentTask sees the latest value without taking LOCK; null between tasks.
	 */
	private volatile JobRunTask currentTask;

	@Override
	public void run() {
		setName("JobRunner");
		Utils.sleepPeacefully(CommonConstants.TIMEOUT_START_JOB_RUNNER_WORKER);
		while (true) {
			try {
				// Blocks until a task is available; an interrupt while waiting lands in the
				// InterruptedException branch and ends the loop.
				JobRunTask task = queue.take();
				if (task.getType() == JobRunTask.TYPE.SHUTDOWN) {
					break;
				}
				consume(task);
			} catch (InterruptedException t) {
                break; // interrupted: exit the worker
            } catch (Throwable t) {
				// Any other failure, including a JobRunnerException from doJobRun, is logged and
				// the loop goes on to the next task.
				alerter.error(t);
			} finally {
				// Clears the job info set in consume so alerts raised between tasks are not tagged
				// with the previous job.
				alerter.resetJobInfo();
			}

			// Checked after each task, so a shutdown requested while a job ran stops the worker
			// without waiting for another queue item.
			if (isShutdown() || Thread.currentThread().isInterrupted()) {
				break;
			}
		}
	}

	@Override
	protected void onShutdown(Thread t, Enum reason, String reasonDescription) {
		synchronized (LOCK) {
			// Stops all work on this thread; reason must be a JobRunTask.STOP_REASON or the cast
			// throws ClassCastException.
			jobRunnerService.stop(t, JobRunTask.STOP_TYPE.ALL, null, (JobRunTask.STOP_REASON) reason, reasonDescription);
		}
	}

	private void consume(final JobRunTask task) throws Exception {
		// Tasks without a job are dropped without any alert.
		if (task == null || task.getJob() == null) {
			return;
		}
		// Tags later alerts with the job id and, when known, the initiating user; handleJobRunTask
		// later adds the execution id.
		alerter.setJobInfo(EventJobInfo.create(task.getJob().getId())
				.setInitiatedByUserId(task.getInitiatedByInfo() != null ? task.getInitiatedByInfo().getUserId() : null));
		runAsService.runAs(() -> {
			doJobRun(task);
		}, task.getAccountInfo());
	}

	/**
	 * note that the stop work method can be called for a job other than the one
	 * currently being worked on by this thread. in this case the request is
	 * discarded as not relevant.
	 */
	public boolean stopJob(Long jobId, JobRunnerThread jobRunner, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids, JobRunTask.STOP_REASON reason, String reasonDescription) {
		boolean result = false;
		// Verify that we are working on the requested job
		synchronized (LOCK) {
			// Example: with job 7 current, stopJob(8, ...) or stopJob(null, ...) returns false and
			// never calls JobRunnerService; the ids are compared with equals, so boxed Longs match
			// by value.
			if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
				// jobRunner is passed through as given; this method does not check that it is this
				// thread.
				result = jobRunnerService.stop(jobRunner, stopType, sourceVids, reason, reasonDescription);
			}
		}
		return result;
	}

	public boolean postJobMessage(Long jobId, JobRunnerThread jobRunner, CommonConstants.JOB_MESSAGE message) {
		boolean result = false;
		// Verify that we are working on the requested job
		synchronized (LOCK) {
			// Same job-id guard as stopJob; returns false when this thread is idle or on another
			// job.
			if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
				result = jobRunnerService.postMessage(jobRunner, message);
			}
		}
		return result;
	}

	public JobRunStatistics getLiveJobRunStatistics(Long jobId, JobRunnerThread jobRunner) {
		synchronized (LOCK) {
			// Returns null, not empty statistics, when the job is not the current one;
			// getCurrentActionName behaves the same way.
			if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
				return jobRunnerService.getLiveJobRunStatistics(jobRunner);
			}
		}
		return null;
	}

	public String getCurrentActionName(Long jobId, JobRunnerThread jobRunner) {
		synchronized (LOCK) {
			if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId().equals(jobId)) {
				return jobRunnerService.getCurrentActionName(jobRunner);
			}
		}
		return null;
	}

	/**
	 * run the job
	 */
	private void doJobRun(JobRunTask task) throws JobRunnerException {
		/* Set the current task to the task being executed */
		synchronized (LOCK) {
			// Set before acceptJob so stop and message requests for this job can already match
			// while it is being claimed.
			currentTask = task;
		}
		Job job = currentTask.getJob();
		try {
			// If this throws, the job was not accepted, so the early return below skips releaseJob
			// and the post-job tasks.
			jobExecutionService.acceptJob(this, job);
		} catch (Throwable t) {
			// Since we couldn't acquire lock on this job we should not use it.
			synchronized (LOCK) {
				// Cleared so requests for this job id no longer match a thread that does not own
				// it.
				currentTask = null;
			}
			if (t instanceof AlreadyRunningException) {
				if (task.isScheduled()) {
					// generate an event so the user knows the scheduled run was skipped
					Long scheduleId = task.getJobScheduleId();
					String jobScheduleName = null;
					// only look up the schedule when a schedule id was supplied
					if (scheduleId != null && scheduleId != -1) {
						final JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, scheduleId);
						jobScheduleName = JobUtils.renderJobScheduleName(schedule);
					}

					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
							new ScheduledRunSkippedAlreadyRunningEvent(job, jobScheduleName, new SkippedJobRunEventInfo(task.getAccountInfo(),
									task.getRunType(), task.getCustomKeepSavepointCount(), task.getCustomKeepSavepointType(), scheduleId)));
				} else {
					// A non-scheduled run of a job already running is reported as an error with a
					// localized message naming the job and the cause.
					alerter.error(new RuntimeException(
							Lang.get("services.job.execution.job.already.running", new Object[] { job.getName(), Utils.getDescription(t) }), t));
				}
			} else {
				// Any other acceptance failure is logged; with no execution yet, a creation-failed
				// event is built from a descriptor of the job's type, storage type and hypervisor
				// type.
				alerter.error(t);
				/* No job execution object to base on so adapting to interface the best */
				JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
						job.getHvType());
				alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionCreationFailedEvent(job, descriptor));
			}
			return;
		}
		// Both keep their defaults, null and an empty list, when no execution was started, and are
		// passed as such to runPostJobTasks.
		JobExecution lastExecution = null;
		/*
		 * This list keeps track of job objects that require updates.
		 */
		Collection<String> diToUpdate = Collections.emptyList();
		try {
			// The thread name shows at most the first 30 characters of the job name, plus the job
			// id.
			setName(Lang.get("services.job.execution.job.thread.name", new Object[] { StringUtils.left(job.getName(), 30), job.getId() }));
			switch (task.getType()) {
			case RUN:
				Pair<JobExecution, Collection<String>> response = handleJobRunTask(task);
				// response is null when handleJobRunTask caught a start failure and already marked
				// the run failed.
				if (response != null) {
					lastExecution = gr.reattach(response.getOne());
					diToUpdate = response.getTwo();
				}
				break;
			default:
				// Only RUN is handled; any other type becomes a FeatureNotSupportedException,
				// wrapped below.
				throw new FeatureNotSupportedException("unsupported task type: " + task.getType());
			}
		} catch (Throwable t) {
			// Every failure leaves as a JobRunnerException after the finally block has run,
			// including one already thrown by handleJobRunTask, which is wrapped again.
			throw new JobRunnerException(t);
		} finally {
			// Release and post-job tasks sit in separate try blocks, so a failure in one skips
			// neither the other nor the clearing of currentTask.
			try {
				jobExecutionService.releaseJob(this, job);
			} catch (Throwable t) {
				alerter.error(t);
			}
			try {
				JobScheduleProperties schedule = null;
				// Without a schedule id, runPostJobTasks receives a null schedule.
				if (task.getJobScheduleId() != null) {
					schedule = gr.get(JobScheduleProperties.class, task.getJobScheduleId());
				}

				// State and run type are null when no execution was started or its start failed.
				jobExecutionService.runPostJobTasks(job, lastExecution == null ? null : lastExecution.getState(),
						lastExecution == null ? null : lastExecution.getRunType(), diToUpdate, schedule);
			} catch (Throwable t) {
				alerter.error(t);
			}
			/*
			 * Set the current task to null after executing the task to make sure if the UI calls the job runner on this thread but for another job, the
			 * request will not be executed (for example, stop the job requests from the UI will not run).
			 */
			synchronized (LOCK) {
				currentTask = null;
			}
			// Renames the idle thread using its thread id.
			setName(Lang.get("services.job.execution.job.thread.name.empty", new Object[] { getId() }));
		}
	}

	/**
	 * Handles the job run task. done following the user calling to run job now or the schedule runs it
	 */
	private Pair<JobExecution, Collection<String>> handleJobRunTask(JobRunTask task) throws JobRunnerException {
		Job job = task.getJob();
		JobExecution je = null;
		try {
			// Converts each task enum to its JobExecution counterpart through DtoHelperService;
			// the lambda, when createExecution calls it with an execution, re-tags alerts with
			// that execution's id.
			je = jobExecutionService.createExecution(task.isScheduled(), task.getJobScheduleId(), task.getJob(),
					DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, task.getRunType()), task.getSourceVids(),
					DtoHelperService.convertTo(JobExecution.BACKUP_TYPE.class, task.getBackupType()),
					DtoHelperService.convertTo(JobExecution.FULL_BACKUP_MODE.class, task.getFullBackupMode()),
					DtoHelperService.convertTo(JobExecution.SITE_RECOVERY_RUN_TYPE.class, task.getSiteRecoveryRunType()),
					DtoHelperService.convertTo(JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE.class, task.getRecoveryTimeObjectiveType()),
					task.getRecoveryTimeObjective(), DtoHelperService.convertTo(JobExecution.FAILOVER_TYPE.class, task.getFailoverType()),
					task.getCustomKeepSavepointCount(), task.getCustomKeepSavepointType(),
					e -> alerter.setJobInfo(EventJobInfo.create(e.getJob().getId(), e.getId())
							.setInitiatedByUserId(task.getInitiatedByInfo() != null ? task.getInitiatedByInfo().getUserId() : null)),
					task.isUseLastRunSavepointRetentionSetting(), task.getResume());
		} catch (Throwable t) {
			/* No job execution object to base on so adapting to interface the best */
			JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
					job.getHvType());
			// No execution exists yet, so only a creation-failed event is raised; the
			// JobRunnerException then reaches doJobRun, which wraps it again.
			alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionCreationFailedEvent(job, descriptor));
			throw new JobRunnerException(t);
		}
		// Taken after creation, so the reported durations exclude the time spent creating the
		// execution.
		DateTime startTime = DatetimeUtils.getCurrentDatetime();
		try {
			JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
					job.getHvType());
			alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
					new JobExecutionRunningEvent(job, je.getId(), task.getInitiatedByInfo() != null ? task.getInitiatedByInfo().getUserId() : null,
							task.isScheduled(), descriptor));

			StartJobExecutionRequest request = new StartJobExecutionRequest().setJobExecution(je).setDeadline(task.getDeadline())
					.setScheduled(task.isScheduled()).setJobScheduleId(task.getJobScheduleId())
					.setInitiatedByUserId(task.getInitiatedByInfo() != null ? task.getInitiatedByInfo().getUserId() : null);
			// The response's diToUpdate list goes back to doJobRun for runPostJobTasks.
			StartJobExecutionResponse response = jobRunnerService.start(request);
			return new ImmutablePair<JobExecution, Collection<String>>(je, response.getDiToUpdate());
		} catch (Throwable t) {
			// A start failure is not rethrown: it is logged, reported with the elapsed seconds,
			// the execution is marked failed, and null is returned.
			alerter.error(t);
			JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
					job.getHvType());
			// Example: a start beginning at time t and failing at t plus 42 seconds reports 42.
			alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionFailedEvent(job, null,
					Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), je.getId(), descriptor));
			cleanupJobState(job, je, startTime);
		}
		return null;
	}

	/**
	 * make sure the job state is updated following a failure
	 */
	private void cleanupJobState(Job job, JobExecution je, DateTime startTime) {
		// Runs three updates in order; if one throws, the remaining ones are skipped and the error
		// is only logged, so nothing from here reaches the caller.
		try {
			FinishJobExecutionRequest request = new FinishJobExecutionRequest().setJobExecution(je).setState(JobExecution.STATE.FAILED);
			jobExecutionService.finishExecution(request);
			// Records speed 0 and the time from startTime to now in milliseconds; 42 seconds of
			// run gives a duration of 42000.
			UpdateSummaryStatisticsRequest updateSummaryStatisticsRequest = new UpdateSummaryStatisticsRequest().setSpeed(0l)
					.setDuration(new Interval(startTime, DateTime.now()).toDurationMillis()).setJobExecution(je);
			jobExecutionService.updateSummaryStatistics(updateSummaryStatisticsRequest);
			jobService.updateStatus(job, Job.STATUS.FAILED);
		} catch (Throwable t1) {
			alerter.error(t1);
		}
	}

	/**
	 * Read without LOCK; the volatile field gives the latest value, but it may change right after.
	 */
	public JobRunTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * Must be called before the thread starts, since run takes from the queue without a null
	 * check.
	 */
	public void setQueue(BlockingQueue<JobRunTask> queue) {
		this.queue = queue;
	}
}
