/*
 * Maintains one JobExecutionStepLog summary row per job execution step, for backup and VM-recovery
 * jobs on the listed hypervisor types. createOrUpdate loads the step with its execution and job,
 * resolves source and target inventory items through the hypervisor's integration, and fills the
 * log with names, repository, retention, schedule text, savepoint size, states, dates and duration
 * before saving. updateRunningState later refreshes only states and start dates of logs whose
 * steps are still running or waiting, and removeOlderThan deletes old rows through the DAO. Every
 * public method wraps any Throwable in JobExecutionStepLogServiceException.
 */
package com.company.product.services.aptare.core.log;

import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog.CURRENT_STATE;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.JobExecutionStep.STATE;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.Job.TYPE;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.constants.CommonConstants.HvType.AWS;
import static com.company.product.constants.CommonConstants.HvType.HYPERV;
import static com.company.product.constants.CommonConstants.HvType.NUTANIX;
import static com.company.product.constants.CommonConstants.HvType.PHYSICAL;
import static com.company.product.constants.CommonConstants.HvType.PROXMOX;
import static com.company.product.constants.CommonConstants.HvType.VMWARE;
import static com.company.product.services.aptare.core.log.model.JobExecutionStepLog.CURRENT_STATE.SCANNING;
import static com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
import static com.company.product.services.core.facade.DtoHelperService.convertTo;
import static com.company.product.services.job.management.core.model.Job.TYPE.BACKUP;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS;
import static com.company.product.utils.CollectionUtils.arl;
import static com.company.product.utils.CollectionUtils.set;

@Service
public class JobExecutionStepLogService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private JobExecutionStepLogDao jobExecutionStepLogDao;

	@Autowired
	IntegrationLocatorService integrationLocatorService;

	@Autowired
	private JobService jobService;

	@Autowired
	private JobSummaryService jobSummaryService;

	@Autowired
	private JobExecutionStepService jobExecutionStepService;

	@Autowired
	private JobExecutionService jobExecutionService;

	/**
	 * Gate for createOrUpdate: steps of jobs outside these job types or hypervisor types are
	 * skipped without error, and the switch below handles exactly these two job types.
	 */
	private static final Set<TYPE> SUPPORTED_JOB_TYPE = set(BACKUP, RECOVERY_VMS);
	private static final Set<HvType> SUPPORTED_HV_TYPE = set(VMWARE, AWS, HYPERV, PHYSICAL, NUTANIX, PROXMOX);

	/**
	 * Builds or refreshes the log for one step; a null id is a no-op. Any failure in the lookups,
	 * casts or integration calls below reaches the caller as JobExecutionStepLogServiceException.
	 */
	public void createOrUpdate(Long jobExecutionStepId) throws JobExecutionStepLogServiceException {
		try {
			if (jobExecutionStepId == null) return;

			final JobExecutionStep jobExecutionStep = gr.get(JobExecutionStep.class, jobExecutionStepId);
			final JobExecution jobExecution = jobExecutionStep.getJobExecution();
			final Job job = jobExecution.getJob();

			if (!SUPPORTED_JOB_TYPE.contains(job.getType()) || !SUPPORTED_HV_TYPE.contains(job.getHvType())) {
				return;
			}

			// The job object supplies the source, target, target storage, target LU and optional
			// savepoint vids used below.
			JobObject jobObject = jobService.collectJobObjectBySourceVidAndJob(jobExecutionStep.getSourceVid(), job);

			// Reuses the existing log for this step when there is one, so repeated calls update a
			// single row instead of adding duplicates.
			JobExecutionStepLog jesl = gr.getSingleByAttribute(JobExecutionStepLog.class, null,
					new Object[]{
							"jobExecutionStepId",
							jobExecutionStep.getId()
					});

			if (jesl == null) jesl = new JobExecutionStepLog();

			final Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
			final Identifiable targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
			// Chosen by the job's hypervisor type; it supplies the container name and the job
			// options summary.
			final HypervisorCollectorServiceIntegration integration = integrationLocatorService.getIntegrations(HypervisorCollectorServiceIntegration.class).get(job.getHvType());

			final String vmName;
			final String containerName;
			final BackupObject bo; //not null only for recovery_vms and backup
			final BackupRepository br; //not null only for recovery_vms and backup
			final String jobOptionsSummary;

			// Roles flip with the job type: for BACKUP the source is the VM and the target is the
			// backup object, with the repository taken from the target storage; for RECOVERY_VMS
			// the source is the backup object, its repository is reattached to the session, and
			// the container comes from the target LU item.
			switch (job.getType()) {
				case BACKUP:
					vmName = sourceItem.getName();
					bo = (BackupObject) targetItem;
					br = InventoryUtils.get(gr, jobObject.getTargetStorageVid());

					containerName = integration.getContainerName(sourceItem);

					jobOptionsSummary = integration.getBackupJobOptionsSummary(job);
					break;

				case RECOVERY_VMS:
					bo = (BackupObject) sourceItem;
					br = gr.reattach(bo.getRepository());

					vmName = bo.getName();

					containerName = integration.getContainerName(InventoryUtils.get(gr, jobObject.getTargetLuVid()));
					jobOptionsSummary = integration.getRecoveryJobOptionsSummary(job);
					break;

				// Reached only if SUPPORTED_JOB_TYPE gains a type not handled by this switch.
				default:
					throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
			}

			final Long savepointSize = getSavepointSize(job, jobObject, bo, br, jobExecutionStep.getState()); //if savepoint size is -1 - not calculated

			final List<JobScheduleProperties> jobScheduleProperties = gr.getMultipleByAttribute(JobScheduleProperties.class, null,
					new Object[]{"job", job});

			// Created is reset to the current time on every call, so it reflects the latest
			// refresh rather than the first insert.
			jesl.setCreated(DatetimeUtils.getCurrentDatetime())
					.setServerHost(containerName)
					.setName(vmName)
					.setJobName(job.getName())
					.setRepository(br != null ? br.getName() : null)
					.setRetention(jobSummaryService.renderRetentionPolicy(jobExecution, job.getJobOptions()))
					.setSchedule(getDisplaySchedule(jobScheduleProperties))
					.setType(job.getType())
					.setSavepointSize(savepointSize)
					.setDataTransferred(jobExecutionStep.getDataTransferred())
					.setJobExecutionStepId(jobExecutionStep.getId())
					.setJobOptionsSummary(jobOptionsSummary);

			final boolean scheduleRetention = gr.exists(JobScheduleProperties.class, new Object[] {"job", job})
							&& job.getScheduleRetention();
			if(!scheduleRetention) {
				jesl.setRetention(jobSummaryService.renderRetentionPolicy(jobExecution, job.getJobOptions()));
			}     

			if (jobExecutionStep.getStarted() != null) {
				jesl.setStartDate(jobExecutionStep.getStarted());
			} else {
				// Without a step start time, the execution's start is used instead.
				JobExecution je = jobExecutionStep.getJobExecution();
				jesl.setStartDate(je.getStarted());
				jesl.setEndDate(je.getStarted());
			}

			// A finished step (any state other than RUNNING or WAITING) maps its own state to
			// LAST_STATE, clears the current state and takes its finish time as end date. An
			// active step shows the state of the second entry returned by getTwoLastExecutionSteps
			// for the same source as last state, or NONE when fewer than two come back, and has no
			// end date.
			if (!STATE.RUNNING.equals(jobExecutionStep.getState()) && !STATE.WAITING.equals(jobExecutionStep.getState())) {
				jesl.setLastState(convertTo(JobExecutionStepLog.LAST_STATE.class, jobExecutionStep.getState()))
						.setCurrentState(JobExecutionStepLog.CURRENT_STATE.NONE);
				jesl.setEndDate(jobExecutionStep.getFinished());
			} else {
				List<JobExecutionStep> jess = jobExecutionStepService.getTwoLastExecutionSteps(job, jobExecutionStep.getSourceVid());
				if (jess.size() == 2) {
					jesl.setLastState(convertTo(JobExecutionStepLog.LAST_STATE.class, jess.get(1).getState()));
				} else {
					jesl.setLastState(JobExecutionStepLog.LAST_STATE.NONE);
				}
				jesl.setCurrentState(getCurrentState(jobExecutionStep));
				jesl.setEndDate(null);
			}

			// Duration in milliseconds from start to end, e.g. start 10:00:00 and end 10:02:30
			// give 150000; active steps get 0. A Joda Interval throws when the end precedes the
			// start, which surfaces as the service exception.
			if (jesl.getEndDate() != null) {
				Interval runDuration = new Interval(jesl.getStartDate(), jesl.getEndDate());
				jesl.setDuration(runDuration.toDurationMillis());
			} else {
				jesl.setDuration(0l);
			}

			gr.save(jesl);
		} catch (Throwable t) {
			throw new JobExecutionStepLogServiceException(t);
		}
	}

	/**
	 * Refreshes the states of logs whose execution steps are running or waiting.
	 */
	public void updateRunningState() throws JobExecutionStepLogServiceException {
		// Only steps currently RUNNING or WAITING are queried, and steps without an existing log
		// are skipped, so no log is created here.
		try {
			final List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(JobExecutionStep.class, null,
					new Object[]{"state", arl(STATE.RUNNING, STATE.WAITING)});

			for (final JobExecutionStep jobExecutionStep : jobExecutionSteps) {
				JobExecutionStepLog jesl = gr.getSingleByAttribute(JobExecutionStepLog.class, null,
						new Object[]{
								"jobExecutionStepId",
								jobExecutionStep.getId()
						});

				if (jesl == null) continue;

				// Same state mapping as createOrUpdate, but for active steps only the current
				// state changes; last state, end date and duration stay as they were.
				if (!STATE.RUNNING.equals(jobExecutionStep.getState()) && !STATE.WAITING.equals(jobExecutionStep.getState())) {
					JobExecutionStepLog.LAST_STATE lastState = convertTo(JobExecutionStepLog.LAST_STATE.class, jobExecutionStep.getState());
					jesl.setLastState(lastState)
							.setCurrentState(JobExecutionStepLog.CURRENT_STATE.NONE);
				} else {
					jesl.setCurrentState(getCurrentState(jobExecutionStep)); //Run -> Scanning or Run
				}

				// The start date is updated only once the step has its own start time, otherwise
				// the earlier value is kept.
				if (jobExecutionStep.getStarted() != null) {
					jesl.setStartDate(jobExecutionStep.getStarted());
				}
				gr.save(jesl);
			}
		} catch (Throwable t) {
			throw new JobExecutionStepLogServiceException(t);
		}
	}

	/**
	 * With noRollbackFor = Throwable, Spring does not roll back the transaction when the wrapped
	 * exception leaves this method.
	 */
	@Transactional(noRollbackFor = Throwable.class)
	public void removeOlderThan(DateTime killAllBefore) throws JobExecutionStepLogServiceException {
		try {
			jobExecutionStepLogDao.removeOlderThan(killAllBefore);
		} catch (Throwable t) {
			throw new JobExecutionStepLogServiceException(t);
		}
	}

	/**
	 * Render the job schedules for display, joined with "; ".
	 */
	private String getDisplaySchedule(List<JobScheduleProperties> jobSchedules) {
		// Builds a ScheduleDto per schedule, adding the trigger item's name and type name when
		// that item still resolves in inventory, then renders each with its own timezone offset
		// and drops null or empty renderings. Two schedules rendering to A and B give "A; B", and
		// no schedules give an empty string.
		final List<ScheduleDto> dtoList = new ArrayList<>(jobSchedules.size());
		for (JobScheduleProperties jobSchedule : jobSchedules) {
			final ScheduleDto scheduleDto = DtoHelperService.createFromJobSchedule(jobSchedule, true);

			if (jobSchedule.getTriggerItem() != null) {
				final Identifiable triggerItem = InventoryUtils.get(gr, jobSchedule.getTriggerItem());

				if (triggerItem != null) {
					scheduleDto.setTriggerItemName(triggerItem.getName())
							.setTriggerItemTypeName(InventoryTypeService.getHumanDisplayName(triggerItem));
				}
			}

			dtoList.add(scheduleDto);
		}

		final List<String> result = new ArrayList<>(dtoList.size());

		dtoList.forEach(scheduleDto -> {
			final String summary = RenderingUtils.renderSchedule(scheduleDto, scheduleDto.getTimezoneOffsetMs(),
					scheduleDto.getTriggerItemName(), false);
			if (summary != null && !summary.isEmpty()) result.add(summary);
		});
		return String.join("; ", result);
	}

	/**
	 * Returns -1 unless a size is found. A savepoint set on the job object wins outright;
	 * otherwise the backup object's newest savepoint is considered.
	 */
	private Long getSavepointSize(Job job, JobObject jobObject, BackupObject bo, BackupRepository br, STATE state) {
		Long savepointSize = -1l;
		if (jobObject.getSavepointVid() != null) {
			Savepoint sp = InventoryUtils.get(gr, jobObject.getSavepointVid());
			savepointSize = sp.getConsumed();
		} else {

			// Newest savepoint of the backup object: ordered by id descending and limited to one
			// row; stays null without a backup object.
			Savepoint lastSavepoint = null;
			if (bo != null){
				lastSavepoint = gr.getSingleByAttribute(Savepoint.class, Restriction.desc("id").max(1),
						new Object[]{"backupObjectSavepointId", bo.getId()});
			}

			// BACKUP jobs report it only once the step has SUCCEEDED, while recovery jobs report
			// it in any step state; both require a repository storing
			// INCREMENTAL_WITH_FULL_BACKUPS.
			if (TYPE.BACKUP.equals(job.getType())) {
				if (STATE.SUCCEEDED.equals(state) && br != null && bo != null &&
						br.getDataStorageType() == INCREMENTAL_WITH_FULL_BACKUPS &&
						lastSavepoint != null) {

					savepointSize = lastSavepoint.getConsumed();
				}
			} else {
				if (br != null && bo != null &&
						br.getDataStorageType() == INCREMENTAL_WITH_FULL_BACKUPS &&
						lastSavepoint != null) {

					savepointSize = lastSavepoint.getConsumed();
				}
			}
		}

		return savepointSize;
	}

	/**
	 * True when the job's current action name matches exactly; StringUtils.equals returns false
	 * for a null name instead of throwing.
	 */
	private boolean isInScanVirusProcess(Job job) {
		return StringUtils.equals(jobExecutionService.getCurrentActionName(job), "ScanBackupDataBeforeRecovery");
	}


	/**
	 * While that scan action runs, the log shows SCANNING whatever the step state; otherwise the
	 * step state is converted to CURRENT_STATE.
	 */
	private CURRENT_STATE getCurrentState(JobExecutionStep jobExecutionStep) {
		if (isInScanVirusProcess(jobExecutionStep.getJob())) {
			return SCANNING;
		}

		return convertTo(JobExecutionStepLog.CURRENT_STATE.class, jobExecutionStep.getState());
	}
}
