/*
 * Builds job summary data for jobs over OracleRmanDatabase sources: job-level size totals,
 * per-job-object summaries, savepoint-listing info and a count of sources that have backups.
 * collect accepts only RECOVERY_ORACLE_DATABASE jobs and sums source capacities through
 * processStorageInfo. getSummaryInfo resolves a job-object vid inside a job container and passes
 * it to createJobObjectSummary. That method lets jobObjectSummaryService build the DTO, enriches
 * the source with savepoint details read from the database, then copies them onto the target. The
 * transporter hooks state that these jobs use no transporters and treat source and target
 * transporters as fixed.
 */
package com.company.product.hypervisors.oraclerman.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.SummaryContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OracleRmanJobSummaryIntegration extends AbstractJobSummaryIntegration {

	@Autowired
	protected OracleRmanTransporterHostService oracleRmanTransporterHostService;       
	@Autowired
	protected OracleRmanDiscoveryService oracleRmanDiscoveryService;                   
	
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
		// Throwable is caught, so the FeatureNotSupportedException thrown for other job types also
		// reaches callers wrapped in JobSummaryServiceException.
		try {
			switch (job.getType()) {
				case RECOVERY_ORACLE_DATABASE:
					processStorageInfo(context, dto, job);
					break;
				default:
					throw new FeatureNotSupportedException("the job type is not supported");
			}
		} catch (Throwable t) {
			throw new JobSummaryServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
		try {
			// fromVid splits the vid into a type string and an id, and getByValue yields null for
			// an unknown type string, which the next check rejects.
			Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
			ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
			if (resourceNonHvType == null) {
				throw new FeatureNotSupportedException("resource type is not supported");
			}
			Object dto;
			switch (resourceNonHvType) {
				case JOB_OBJECT:
					// A job object is summarized only when the container vid is a job vid, and a
					// null container is rejected as unsupported.
					if (containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
						JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
						dto = createJobObjectSummary(jo, jeStepVid);
						break;
					} else {
						throw new FeatureNotSupportedException("request type is not supported");
					}
				default:
					throw new FeatureNotSupportedException("resource type is not supported");
			}
			return dto;
		} catch (Throwable t) {
			throw new JobSummaryServiceException(t);
		}
	}

	@Override
	public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(final Identifiable sourceItem) {
		// Null is rejected here as well, and the message prints "null" because toVid is not called
		// on it.
		if (!(sourceItem instanceof OracleRmanDatabase)) {
			throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
		}
		// The third field is left null, and the database uuid is passed as the last value.
		return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(), null, ((OracleRmanDatabase) sourceItem).getUuid());
	}

	@Override
	public Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> countCustomBackups(List<Job> jobs) throws JobSummaryServiceException {
		int totalBackups = 0;
		// Records each source vid already seen, so a database shared by several jobs is counted
		// once; for example, two jobs that both use vid X with savepoints add 1, not 2.
		List<String> calculatedSourceVids = new ArrayList<>();
		for (Job job : jobs) {
			for (SourceObject sourceObject : job.getObjects()) {
				String sourceVid = sourceObject.getSourceVid();
				if (calculatedSourceVids.contains(sourceVid)) {
					continue;
				}
				calculatedSourceVids.add(sourceVid);
				OracleRmanDatabase database = gr.get(OracleRmanDatabase.class, InventoryTypeService.getIdFromVid(sourceVid));
				// Counts databases that have any backup, not the savepoints themselves: a database
				// with 5 savepoints adds 1.
				if (database.getSavepoints().size() > 0) {
					totalBackups++;
				}
			}
		}

		// The copy is needed because the anonymous HashMap below can capture only effectively
		// final locals, and totalBackups changes in the loop.
		int finalTotalBackups = totalBackups;
		// Returns null rather than an empty map when no source has savepoints, and files the count
		// under VM_BACKUP.
		return totalBackups == 0 ? null : new HashMap<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>() {{ put(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.VM_BACKUP, finalTotalBackups); }};
	}

	/**
	 * Together with the three overrides below, tells the base class to assign no transporters and
	 * to expect no fixed source transporter id.
	 */
	@Override
	protected boolean isJobUsesTransporters(Job job) {
		return false;
	}

	@Override
	protected boolean areSourceTransportersFixed(Job job) {
		return true;
	}

	@Override
	protected boolean areTargetTransportersFixed(Job job) {
		return true;
	}

	@Override
	protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
		return null;
	}

	/**
	 * Builds a placeholder target for a job object that has no target vid yet: no vid, zero size,
	 * UNKNOWN power state and zero savepoints, with only the savepoint timestamp taken from
	 * jobObjectSummaryService.
	 */
	private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
		MappedItemDto targetDto = new MappedItemDto();
		targetDto.setVid(null)
				.setName(jobObject.getTargetName())
				.setSizeKb(0L)
				.setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
				.setParentName(null)
				.setParentVid(null)
				.setNetworks(null)
				.setStorages(null)
				.setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
				.setSavepointCount(0)
				.setLastSavepointTimestamp(null);
		return targetDto;
	}

	private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
		long sourcesSizeKb = 0;
		// Never incremented, so the job summary always reports a disk count of 0.
		int diskCount = 0;

		for (JobObject jobObject : job.getObjects()) {
			OracleRmanDatabase database = gr.get(OracleRmanDatabase.class, InventoryTypeService.getIdFromVid(jobObject.getSourceVid()));
			// Capacities are summed in KB; for example, databases of 1048576 and 524288 KB give a
			// sources size of 1572864.
			sourcesSizeKb += database.getCapacityKb();
		}
		dto.setSourcesSize(sourcesSizeKb)
				.setDiskCount(diskCount);
	}

	private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
		MappedItemDto targetDto = null;
		// The placeholder target is built only when no target vid exists; otherwise null is passed
		// on to the service.
		if (null == jobObject.getTargetVid()) {
			targetDto = createMappedItemDtoForNew(jobObject);
		}
		JobObjectSummaryDto dto = jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
		MappedItemDto source = dto.getSource();
		// Savepoint details are filled only when the source vid is a database vid.
		if (source != null && InventoryTypeService.isDatabase(source.getVid())) {
			OracleRmanDatabase database = InventoryUtils.getExisting(gr, source.getVid());
			List<OracleRmanDatabaseSavepoint> savepoints = database.getSavepoints();
			// The last list element is taken as the latest savepoint, and an empty list leaves
			// timestamp and backup type unset.
			OracleRmanDatabaseSavepoint lastSp = savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
			DateTime lastSavepointTimestamp = null;
			// Stays empty when there is no savepoint or when the backup type matches none of the
			// four branches.
			String lastSavepointBackupType = "";
			if (lastSp != null) {
				lastSavepointTimestamp = lastSp.getScnTime();
				if (OracleRmanDatabaseSavepoint.BACKUP_TYPE.UNKNOWN == lastSp.getBackupType()) {
					lastSavepointBackupType = Lang.get("common.backup.type.unknown");
				} else if (OracleRmanDatabaseSavepoint.BACKUP_TYPE.FULL == lastSp.getBackupType()) {
					lastSavepointBackupType = Lang.get("common.backup.type.full");
				} else if (OracleRmanDatabaseSavepoint.BACKUP_TYPE.INCREMENTAL_CUMULATIVE == lastSp.getBackupType()) {
					lastSavepointBackupType = Lang.get("common.backup.type.incremental.cumulative");
				} else if (OracleRmanDatabaseSavepoint.BACKUP_TYPE.INCREMENTAL_DIFFERENTIAL == lastSp.getBackupType()) {
					lastSavepointBackupType = Lang.get("common.backup.type.incremental.differential");
				}
			}
			// The parent name shown for the source is the host of its discovery item.
			source.setSavepointCount(savepoints.size())
					.setLastSavepointTimestamp(lastSavepointTimestamp)
					.setParentName(database.getDiscoveryItem().getHost())
					.setLocalizedLastSavepointBackupType(lastSavepointBackupType);
		}
		MappedItemDto target = dto.getTarget();
		// Must run after the source has been enriched, so the target mirrors the source's vid,
		// parent and savepoint fields; when either side is null, nothing is copied.
		if (target != null && source != null) {
			target.setVid(source.getVid())
					.setParentVid(source.getParentVid())
					.setParentName(source.getParentName())
					.setSavepointCount(source.getSavepointCount())
					.setLastSavepointTimestamp(source.getLastSavepointTimestamp())
					.setLocalizedLastSavepointBackupType(source.getLocalizedLastSavepointBackupType());
		}

		return dto;
	}
}
