/*
 * Applies focused edits to a job: schedules, retention policy, and the order and removal of site
 * recovery actions. Each public method hands runEditOperation a closure that reattaches the job
 * inside gr.write, mutates it and saves it. The edit runs while an exclusive edit lock on the job
 * is held. After releasing the lock, runEditOperation raises or dismisses the JobEditedAlarm based
 * on the job's edited flag and emits a JobModifiedEvent. Some methods then log an info message,
 * which only happens when the edit succeeded.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesResponse;
import com.company.product.services.job.management.core.events.JobEditedAlarm;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageJobOperation extends AbstractJobModificationOperation {

	@Autowired
	protected EventRenderingService eventRenderingService;
	@Autowired
	private UpdateSavepointExpirationDateOnMigrateJobRetention updateSavepointExpirationDateOnMigrateJobRetention;

	/**
	 * Only the job's own schedules whose ids appear in the given list are reset to defaults, and
	 * the passed schedules are used only for their ids. The edited flag is set when the options
	 * report edit changes but is never cleared here.
	 */
	public void resetSchedules(final Job job, final List<JobScheduleProperties> jobSchedules) throws JobServiceException {
		runEditOperation(job, () -> gr.write(() -> {
			final Job localJob = gr.reattach(job);
			final List<Long> jobScheduleIds = jobSchedules.stream().map(JobScheduleProperties::getId).collect(Collectors.toList());
			for (final JobScheduleProperties jobSchedule : localJob.getJobSchedules()) {
				if (jobScheduleIds.contains(jobSchedule.getId())) {
					applyDefaultSchedule(jobSchedule);
				}
			}
			if (localJob.getJobOptions().hasEditChanges()) {
				localJob.setEdited(true);
			}
			gr.save(localJob);
		}));
		alerter.l7info(Options.prefixedBy(job), "services.job.reset.schedule");
	}

	public SaveJobSchedulesResponse saveSchedules(SaveJobSchedulesRequest request) throws JobServiceException {
		// Carries a result out of the lambda, because captured locals must be effectively final.
		// It stays null unless the job switches to schedule retention.
		final AtomicReference<List<Long>> spList = new AtomicReference<>();
		runEditOperation(request.getJob(), () -> gr.write(() -> {
			final Job job = gr.reattach(request.getJob());
			boolean hasChangedSavepointRetentionSettingSinceLastRun = false;
			// Runs only on a switch from non-schedule to schedule retention. It updates savepoint
			// expiration dates, keeps the returned ids for the response and resets the job's
			// retention policy.
			if (!job.getScheduleRetention() && request.isScheduleRetention()) {
				spList.set(updateSavepointExpirationDateOnMigrateJobRetention.run(job));
				hasChangedSavepointRetentionSettingSinceLastRun = true;
				jobService.resetRetentionPolicyAfterSwitchToScheduleRetention(job.getJobOptions());
			}
			populateSchedules(job.getJobSchedules(), request.getSchedules(), false);
			if (job.getJobOptions().hasEditChanges()) {
				job.setEdited(true);
			}
			job.setScheduleRetention(request.isScheduleRetention());
			job.setPrioritySchedule(request.isPrioritySchedule());

			// Reads the value just set above, so the request's retention policy is applied only
			// when schedule retention is now on and a policy was supplied.
			if (job.getScheduleRetention() && request.getRetentionPolicy() != null) {
				final RetentionPolicyDto retentionPolicy = request.getRetentionPolicy();
				job.getJobOptions()
						.setCopyOneLatestOnly(retentionPolicy.getCopyOneLatestOnly())
						.setSavepointRetentionMode(DtoHelperService.convertTo(JobOptions.SAVEPOINT_RETENTION_MODE.class, retentionPolicy.getRetentionMode()))
						.setMaxSavepointCount(retentionPolicy.getMaxCount());
			}
			// A retention switch already counts as a change, so the schedule comparison is done
			// only when no switch happened.
			if (!hasChangedSavepointRetentionSettingSinceLastRun) {
				hasChangedSavepointRetentionSettingSinceLastRun =
					hasChangedSavepointRetentionSettingSinceLastRun(job, request.getSchedules(), null);
			}
			job.setHasChangedSavepointRetentionSettingSinceLastRun(hasChangedSavepointRetentionSettingSinceLastRun);
			gr.save(job);
		}));
		if (request.getSchedules() != null) {
			alerter.l7info(Options.prefixedBy(request.getJob()), "services.job.mini.edit.schedule", RenderingUtils.prettyArray(request.getSchedules()));
		}
		return new SaveJobSchedulesResponse(spList.get());
	}

	public void saveRetentionPolicy(SaveJobRetentionPolicyRequest request) throws JobServiceException {
		runEditOperation(request.getJob(), () -> gr.write(() -> {
			final Job job = gr.reattach(request.getJob());
			// Computed before applyRetentionPolicy below so that it compares the stored options
			// with the request's policy. The flag is true only when last-run retention info exists
			// and the policy differs.
			final boolean hasChangedSavepointRetentionSettingSinceLastRun =
				jobService.hasLastRunSavepointRetentionSettingInfo(job)
					&& hasEditRetentionPolicy(job.getJobOptions(), request.getRetentionPolicy());
			job.setHasChangedSavepointRetentionSettingSinceLastRun(hasChangedSavepointRetentionSettingSinceLastRun);
			applyRetentionPolicy(false, job.getJobOptions(), request.getRetentionPolicy());
			if (job.getJobOptions().hasEditChanges()) {
				job.setEdited(true);
			}
			gr.save(job);
		}));
		if (request.getRetentionPolicy() != null) {
			alerter.l7info(Options.prefixedBy(request.getJob()), "services.job.mini.edit.retention", request.getRetentionPolicy().toString());
		}
	}

	/**
	 * The job is loaded in a separate read transaction first, because the lock in runEditOperation
	 * is taken on the job.
	 */
	public void removeSiteRecoveryAction(SiteRecoveryAction action, boolean keepPhysicalItems) throws JobServiceException {
		final Job job = getJob(action);
		runEditOperation(job, () -> gr.write(() -> {
			final Job localJob = gr.reattach(job);
			boolean removed = false;
			// Actions after the removed one in list order move down one position. For example,
			// positions 0, 1, 2 with 1 removed become 0, 1.
			for (Iterator<SiteRecoveryAction> iterator = localJob.getActions().iterator(); iterator.hasNext(); ) {
				final SiteRecoveryAction siteRecoveryAction = iterator.next();
				if (siteRecoveryAction.getId().equals(action.getId())) {
					removeActionDetails(siteRecoveryAction, keepPhysicalItems);
					// Removing through the iterator lets the loop keep walking the same list while
					// it shrinks.
					iterator.remove();
					removed = true;
				} else if (removed) {
					siteRecoveryAction.setPosition(siteRecoveryAction.getPosition() - 1);
				}
			}
			gr.save(localJob);
		}));
	}

	/**
	 * Swaps positions: the moved action takes newPosition, and whichever action held newPosition
	 * takes the position carried by the passed-in action object. For example, moving A from 1 to 3
	 * sends the action at 3 to 1.
	 */
	public void changeSiteRecoveryActionPosition(SiteRecoveryAction action, Integer newPosition) throws JobServiceException {
		final Job job = getJob(action);
		runEditOperation(job, () -> gr.write(() -> {
			final Job localJob = gr.reattach(job);
			final List<SiteRecoveryAction> actions = localJob.getActions();
			for (SiteRecoveryAction siteRecoveryAction : actions) {
				if (siteRecoveryAction.getId().equals(action.getId())) {
					siteRecoveryAction.setPosition(newPosition);
				} else if (siteRecoveryAction.getPosition().equals(newPosition)) {
					siteRecoveryAction.setPosition(action.getPosition());
				}
			}
			gr.save(localJob);
		}));
	}

	/**
	 * Reattaches the action and then its owning job inside a read transaction. Any failure is
	 * wrapped as JobServiceException.
	 */
	private Job getJob(final SiteRecoveryAction action) throws JobServiceException {
		try {
			final Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final SiteRecoveryAction localAction = gr.reattach(action);
					return (T) gr.reattach(localAction.getJob());
				}
			});
			return job;
		}
		catch (Exception e) {
			throw new JobServiceException(e);
		}
	}

	private void runEditOperation(final Job job, final ExecuteClosure closure) throws JobServiceException {
		LockResult lock = null;
		try {
			// Requests an exclusive edit lock on the job, and assertLocked throws with the given
			// message key when the lock was not obtained.
			lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));
			LockUtils.assertLocked(lock, "services.job.cant.lock");
			closure.execute();
			// The lock is released before the alarms and the event are raised, so those steps run
			// without holding it. The finally block releases it again, which also covers the
			// failure paths.
			lockService.unlock(lock);
			final Job reattach = gr.reattach(job);
			// An edited job gets a warning alarm; otherwise any earlier JobEditedAlarm on it is
			// dismissed.
			if (reattach.getEdited()) {
				alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobEditedAlarm(reattach, SaveJobRequest.SAVE_ORIGIN.NONE));
			} else {
				alerter.dismissAlarmsWithName(reattach, JobEditedAlarm.class);
			}
			alerter.eventInfo(EventConstants.SOURCE.JOB, new JobModifiedEvent(reattach,
					eventRenderingService.describe(JobUtils.toEventActivity(reattach.getType(), reattach.getTargetStorageType()), reattach.getHvType(), null),
					SaveJobRequest.SAVE_ORIGIN.NONE)
			);
		}
		catch (Throwable t) {
			throw new JobServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

}
