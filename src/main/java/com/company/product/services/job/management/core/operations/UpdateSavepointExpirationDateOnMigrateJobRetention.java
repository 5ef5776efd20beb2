/*
 * Converts savepoints that follow their job's retention policy into savepoints with their own
 * fixed protection, for each object of a job. run walks the job objects and picks the retention
 * source per object: the job itself, or, for exact-mode repository-to-repository copies without
 * schedule retention, the first blocking job of the source object. It gathers the job-retention
 * savepoints of the target object and its children, then either calculates expiry dates through
 * the migrate service or copies dates from matching source savepoints. Each migrated savepoint
 * gets a protection policy, loses its job-retention flag, is saved, logged and has its id appended
 * to the shared result list.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateSavepointExpirationDateOnMigrateJobRetention {

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected JobService jobService;

	@Autowired
	protected BackupObjectService backupObjectService;

	@Autowired
	protected SavepointRetentionMigrateService savepointRetentionMigrateService;

	/**
	 * @return ids of updated savepoints
	 */
	public List<Long> run(Job job) throws JobServiceException {
		try {
			boolean hasRetention = hasJobRetentionPolicy(job);
			// Keeps the job's own answer so the loop can reset hasRetention for every object,
			// because the source-job branch may overwrite it for a single object.
			final boolean jobHasRetention = hasRetention;

			JobOptions jobOptions = job.getJobOptions();
			boolean isExactlyMode = job.isBackupCopyRepositoryToRepository()
					&& JobOptions.SAVEPOINT_RETENTION_MODE.EXACT == jobOptions.getSavepointRetentionMode();

			List<Long> expiredSpIds = new ArrayList<Long>();

			List<JobObject> jobObjects = job.getObjects();
			Map<DateTime, DateTime> sourceSpMap = null;
			for (JobObject jo : jobObjects) {
				// Per-object reset: without it, a source job's options or a source savepoint map
				// from an earlier object would be applied to later objects.
				hasRetention = jobHasRetention;
				jobOptions = job.getJobOptions();
				sourceSpMap = null;
				BackupObject targetBo = (BackupObject) InventoryUtils.get(gr, jo.getTargetVid());
				// use source job info for repository-to-repository copy jobs
				if (isExactlyMode && !job.getScheduleRetention()) {
					GetDependentJobsResponse response = jobService
							.getDependentJobs(GetDependentJobsRequest.create(jo.getSourceVid(), Job.FILTER_TYPE.TARGETS));
					// Only the first blocking job counts as the source; with none, the copy job's
					// own retention and options stay in effect.
					Job sourceJob = response.getBlockingJobs().size() > 0 ? response.getBlockingJobs().get(0) : null;
					if (sourceJob != null) {
						if (sourceJob.getScheduleRetention()) {
							// The source job uses schedule retention, so no expiry is calculated
							// here; the dates are copied from the source savepoints instead.
							hasRetention = false;
							// Get savepoint from source jo
							BackupObject sourceBo = (BackupObject) InventoryUtils.getExisting(gr, jo.getSourceVid());
							List<Savepoint> sourceSavepointList = backupObjectService.getSavepoints(sourceBo);
							sourceSpMap = new HashMap<DateTime, DateTime>(sourceSavepointList.size());
							for (Savepoint sp : sourceSavepointList) {
								// Keyed by creation time, which is how target savepoints are
								// matched later; if two source savepoints share a creation time,
								// the later one in the list wins.
								sourceSpMap.put(sp.getCreated(), sp.getExpirationDate());
							}
						} else {
							// The source job has keep counts, so they replace the copy job's own
							// counts in the calculation.
							hasRetention = hasJobRetentionPolicy(sourceJob);
							jobOptions = sourceJob.getJobOptions();
						}
					}
				}
				if (targetBo != null) {
					// find savepoints that have using job retention policy
					List<Savepoint> spList = collectSavepointsUseJobRetentionByBackupObject(targetBo);
					// Without job-retention savepoints there is nothing to migrate, so neither
					// branch runs and nothing is saved for this object.
					if (spList.isEmpty())
						continue;
					if (hasRetention) {
						// run calculating
						calculateAndUpdateExpiredDateForSavepointUseJobRetentionPolicy(job, jo, targetBo, spList, jobOptions,
								expiredSpIds);
					} else {
						updateExpiredDateForSavepointNotHaveRetentionPolicy(job, jo, targetBo, spList, expiredSpIds, sourceSpMap);
					}
				}
			}

			return expiredSpIds;
		} catch (Throwable t) {
			// Every Throwable, including runtime errors from the lookups, reaches the caller as a
			// JobServiceException.
			throw new JobServiceException(t);
		}
	}

	/**
	 * @return true if job have retention policy
	 */
	private boolean hasJobRetentionPolicy(Job job) {
		JobOptions jobOptions = job.getJobOptions();
		Integer days = jobOptions.getKeepDayCount();
		Integer weeks = jobOptions.getKeepWeekCount();
		Integer months = jobOptions.getKeepMonthCount();
		Integer years = jobOptions.getKeepYearCount();

		alerter.l7info(Options.prefixedBy(job), "services.job.savepoint.retention.setting.before.migrate",
				jobOptions.getSavepointRetentionMode(), days, weeks, months, years);

		// Any single count that is set, even zero, counts as a policy. For example, days=0 with
		// the rest null gives true; only all four null gives false.
		boolean hasRetention = days != null || weeks != null || months != null || years != null;
		return hasRetention;
	}

	private List<Savepoint> collectSavepointsUseJobRetentionByBackupObject(BackupObject targetBo)
			throws BackupObjectServiceException {
		try {
			List<Savepoint> spList = backupObjectService.getSavepointsUseJobRetentionByBo(targetBo);
			// If the parent has no job-retention savepoints, the method returns before any child
			// object is checked.
			if (spList.isEmpty())
				return spList;

			if (targetBo.getChildBackupObjectUuidList().size() > 0) {
				List<String> childUuids = targetBo.getChildBackupObjectUuidList();
				for (String childUuid : childUuids) {
					// Children are looked up in the parent's repository; a uuid with no match
					// there is skipped.
					BackupObject childBo = backupObjectService.getBoByUuidAndRepository(childUuid, targetBo.getRepository());
					if (childBo != null) {
						spList.addAll(backupObjectService.getSavepointsUseJobRetentionByBo(childBo));
					}
				}
			}

			return spList;
		} catch (Throwable t) {
			throw new BackupObjectServiceException(t);

		}
	}

	private void calculateAndUpdateExpiredDateForSavepointUseJobRetentionPolicy(Job job, JobObject jobObject,
			BackupObject targetBo, List<Savepoint> spList, JobOptions jobOptions, List<Long> expiredSpIds)
			throws SavepointServiceException {
		try {
			// Savepoints sharing a creation time collapse to one entry, so the calculation sees
			// only the last of them.
			Map<DateTime, Savepoint> spMap = new HashMap<DateTime, Savepoint>(spList.size());
			for (Savepoint sp : spList) {
				spMap.put(sp.getCreated(), sp);
			}
			// run calculate and find expired date for savepoints
			CalculateExpiredDateRequest request = new CalculateExpiredDateRequest().setSavepointMap(spMap)
					.setHasFullIncrementalSavepoint(
							targetBo.getRepository() == null ? true : targetBo.getRepository().isIncrementalWithFullBackup())
					.setDays(jobOptions.getKeepDayCount()).setWeeks(jobOptions.getKeepWeekCount())
					.setMonths(jobOptions.getKeepMonthCount()).setYears(jobOptions.getKeepYearCount());
			CalculateExpiredDateResponse response = savepointRetentionMigrateService.calculateExpirationDate(request);

			StringBuilder logBuilder = new StringBuilder();

			Map<DateTime, DateTime> expiredMap = response.getExpiredMap();
			for (Savepoint sp : spList) {
				// if sp should be expired set 'protect until'
				if (expiredMap.containsKey(sp.getCreated())) {
					// The response map is keyed by creation time; a savepoint with no entry is
					// treated as one to keep forever.
					sp.setExpirationDate(expiredMap.get(sp.getCreated()));
					sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
					logBuilder.append("{").append(Lang.get("services.job.jo.sch.rtn.migrate.expired", sp.getId(),
							sp.getCreated(), expiredMap.get(sp.getCreated()))).append("}");
				} else {
					// else set 'keep forever'
					sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
					sp.setExpirationDate(null);
					logBuilder.append("{")
							.append(Lang.get("services.job.jo.sch.rtn.migrate.keep.forever", sp.getId(), sp.getCreated()))
							.append("}");
				}
				// Both branches migrate the savepoint, so every savepoint in the list leaves job
				// retention and its id is reported.
				sp.setUseJobRetention(false);
				expiredSpIds.add(sp.getId());
			}
			// Saved once, after all savepoints in the list have been changed.
			gr.save(spList);
			if (!logBuilder.toString().isEmpty()) {
				alerter.l7info(Options.prefixedBy(job, jobObject, targetBo), "services.job.jo.sch.rtn.migrate.exp.date",
						logBuilder.toString());
			}
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	private void updateExpiredDateForSavepointNotHaveRetentionPolicy(Job job, JobObject jobObject, BackupObject targetBo,
			List<Savepoint> spList, List<Long> expiredSpIds, Map<DateTime, DateTime> sourceSpMap) throws JobServiceException {
		try {
			StringBuilder logBuilder = new StringBuilder();
			for (Savepoint sp : spList) {
				// use the expiration date of the matching source savepoint
				if (sourceSpMap != null && sourceSpMap.containsKey(sp.getCreated()) && sourceSpMap.get(sp.getCreated()) != null) {
					sp.setExpirationDate(sourceSpMap.get(sp.getCreated()));
					sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
					sp.setUseJobRetention(false);
					expiredSpIds.add(sp.getId());

					logBuilder.append("{")
							.append(Lang.get("services.job.jo.sch.rtn.migrate.expired", sp.getId(), sp.getCreated(),
									sourceSpMap.get(sp.getCreated())))
							.append("}");
				} else if (sp.getUseJobRetention()) {
					// Savepoints with no usable source date that still use job retention become
					// keep-forever; those already off job retention are left unchanged and are not
					// reported.
					sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
					sp.setExpirationDate(null);
					sp.setUseJobRetention(false);
					expiredSpIds.add(sp.getId());
					logBuilder.append("{")
							.append(Lang.get("services.job.jo.sch.rtn.migrate.keep.forever", sp.getId(), sp.getCreated()))
							.append("}");
				}

			}
			// The whole list is saved, including savepoints neither branch changed.
			gr.save(spList);
			if (!logBuilder.toString().isEmpty()) {
				alerter.l7info(Options.prefixedBy(job, jobObject, targetBo), "services.job.jo.sch.rtn.migrate.exp.date",
						logBuilder.toString());
			}
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}
}
