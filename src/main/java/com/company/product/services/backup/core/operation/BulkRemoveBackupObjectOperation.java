/*
 * Offers two entry points for bulk removal of backup objects. collect gathers removal candidates
 * in a repository that no job blocks, optionally only those last updated before an age threshold.
 * run removes a given list one object at a time through RemoveBackupObjectOperation, refusing the
 * whole batch up front if any object is used by a job, unless the backup service allows that. A
 * single bulk-removed event lists the objects removed and their savepoint ids. It is raised even
 * when a later removal fails.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes backup objects one at a time and collects backups that do not belong to any job.
 */
@Component("BulkRemoveBackupObjectOperation")
public class BulkRemoveBackupObjectOperation extends AbstractRepositoryOperation {

	@Autowired
	private RemoveBackupObjectOperation removeBackupObjectOperation;

	public CollectBackupObjectRemoveListResponse collect(CollectBackupObjectRemoveListRequest request) throws BackupObjectServiceException, JobServiceException {
		// Both options take the same path; the age filter depends only on whether getOlderThanDays
		// is null, not on which option was chosen.
		switch (request.getRemoveOption()) {
			case NO_JOB_BACKUPS:
			case NO_JOB_BACKUPS_OLDER_THAN:
				CollectBackupObjectRemoveListResponse response;
				response = new CollectBackupObjectRemoveListResponse(collectNoJobsBackups(request.getBr(), request.getOlderThanDays()));
				return response;
			default:
				// Any other remove option is rejected.
				throw new FeatureNotSupportedException("unsupported option: " + request.getRemoveOption());
		}
	}

	public void run(RemoveBulkBackupObjectsRequest request) throws BackupServiceException {
		removeBackupObjects(request.getBackupObjects());
	}

	/**
	 * Job references for the whole batch are checked before anything is removed, so a blocked
	 * batch removes nothing.
	 */
	private void removeBackupObjects(List<BackupObject> backupObjects) throws BackupServiceException {
		List<BackupObject> deletedBackupObjectList = new ArrayList<>();
		List<Long> deletedSavepointIdList = new ArrayList<>();
		try {
			//check backupobjects - unless allowed, fail if any of them is used by a job
			List<String> vidToCheckList = new ArrayList<>();
			for (BackupObject backupObject : backupObjects) {
				vidToCheckList.add(InventoryTypeService.toVid(backupObject));
			}
			// A single blocking job aborts the batch with a localized error, which the catch below
			// wraps again.
			if (!backupService.canRemoveBackupObjectsUsedByJob()) {
				GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(
								GetDependentJobsRequest.create(vidToCheckList, Job.FILTER_TYPE.ALL));
				if (!dependentJobsResponse.getBlockingJobs().isEmpty()) {
					throw new BackupServiceException(Lang.get("services.backup.bulk.has.references2"));
				}
			}

			for (BackupObject bo : backupObjects) {
				// The savepoint ids are read before the removal call; they are added to the event
				// list only if that call reports success.
				List<Long> plannedForRemoval = backupObjectService.getSavepointIds(bo);
				List<String> vids = new ArrayList<>();
				vids.add(InventoryTypeService.toVid(bo));
				RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.BULK_REMOVE).setBo(bo).setDestroy(true).setBulkRemoval(true);
				// Objects for which run returns false are left out of the event; an exception ends
				// the loop, and later objects are not attempted.
				if (removeBackupObjectOperation.run(request)) {
					deletedBackupObjectList.add(bo);
					deletedSavepointIdList.addAll(plannedForRemoval);
				}
			}
		} catch (Throwable t) {
			throw new BackupServiceException(t);
		} finally {
			// Running in finally, the event still reports objects removed before a failure;
			// nothing is raised if none were removed.
			if (!deletedBackupObjectList.isEmpty()) {
				alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectBulkRemovedEvent(deletedBackupObjectList, deletedSavepointIdList, false));
			}
		}
	}

	/**
	 * Builds the candidate list: skips objects holding an immutable savepoint and, with a
	 * threshold, those updated too recently, stops at the collect cap, then drops objects that
	 * jobs block.
	 */
	private List<BackupObject> collectNoJobsBackups(BackupRepository br, @N Integer olderThanDays) throws JobServiceException, BackupObjectServiceException {
		List<BackupObject> result = new ArrayList<>();
		List<BackupObject> backupObjects = backupObjectService.getByRepository(br, null, true);
		Map<String, BackupObject> candidateMap = new HashMap<>();
		int count = 0;
		// For example, olderThanDays = 30 sets the threshold to the current time minus 30 days;
		// null means no age filter.
		DateTime threshold = olderThanDays == null ? null : DatetimeUtils.getCurrentDatetime().minusDays(olderThanDays);
		for (BackupObject bo : backupObjects) {
			if (backupObjectService.hasImmutableSavepoint(bo)) {
				continue;
			}
			// Only objects updated strictly before the threshold stay; one updated exactly at the
			// threshold is skipped.
			if(threshold != null && !bo.getUpdated().isBefore(threshold)) {
				continue;
			}
			// Candidates are keyed by vid, so the job lookup's blocking vids can be removed
			// straight from the map.
			candidateMap.put(InventoryTypeService.toVid(bo), bo);
			count++;
			// The cap counts candidates before job filtering, so the result can be smaller than
			// the cap even when more eligible objects exist.
			if (count >= CommonConstants.MAX_BULK_REMOVE_COLLECT_COUNT) {
				break;
			}
		}
		// drop candidates that are still used by a job
		if (!candidateMap.isEmpty()) {
			// One dependent-jobs query covers all candidates instead of one query per object.
			GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(candidateMap.keySet(), Job.FILTER_TYPE.ALL));
			dependentJobsResponse.getBlockingVidList().forEach(candidateMap::remove);
			result.addAll(candidateMap.values());
		}
		// The log records the day count, the computed threshold and the collected objects,
		// including when the result is empty.
		alerter.l7info(Options.prefixedBy(br), "services.backup.operation.bo.collect.bo.not.belong.any.jobs", olderThanDays, threshold, CollectionUtils.toString(result.stream().map(e -> {
			return e.toString();
		}).collect(Collectors.toList())));
		return result;
	}

}
