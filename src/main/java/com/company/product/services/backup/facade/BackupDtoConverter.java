/*
 * Turns backup-object, backup-repository and maintenance-execution models into the DTOs returned
 * to API callers. Each DTO is filled from the model's own fields plus live lookups through the
 * injected services for locks, running operations, savepoints, jobs, tape cartridges and tenancy.
 * The repository conversion is the hub: it copies settings and stats, adds provider-specific
 * bucket or container details chosen by repository type, and aggregates member data for federated
 * repositories. It then calls private helpers for per-hypervisor counts, AWS root-disk counts and
 * merged transporter capabilities, and the maintenance-info conversion reuses it with the current
 * time. Savepoint DTOs are not built here; an existing one is enriched with immutability,
 * dependency, corruption and accessibility flags inside a read-only transaction.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring-managed bean whose only fields are the injected collaborators below, so conversions keep
 * no state between calls.
 */
@Service
public class BackupDtoConverter {

	@Autowired
	private BackupObjectService backupObjectService;

	@Autowired
	private BackupRepositoryService backupRepositoryService;

	@Autowired
	private DtoHelperService dtoHelperService;

	@Autowired
	private LockService lockService;

	@Autowired
	private OperationService operationService;

	@Autowired
	private TapeCartridgeService tapeCartridgeService;

	@Autowired
	private GenericResolver genericResolver;

	@Autowired
	private SavepointService savepointService;

	@Autowired
	private JobService jobService;

	@Autowired
	private BackupService backupService;

	/**
	 * Supplies the per-member space figure that is subtracted from a federated repository's free
	 * space.
	 */
	@Autowired
	private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;

	/**
	 * Consulted only to decide whether a repository is reported as having a self-backup.
	 */
	@Autowired
	private SelfBackupService selfBackupService;

	/**
	 * Converts BO to DTO
	 */
	public BackupObjectDto toDto(BackupObject bo) throws BackupObjectServiceException {
		// Lock state is read once and feeds both lock flags and the lock reasons, so all three
		// come from the same status object.
		final LockedStatus lockedStatus = lockService.getLockedStatus(bo);
		final DateTime lastSavepointCreatedDate = backupObjectService.getLatestSavepointCreatedDate(bo);
		// Short-circuits on a null job UUID, so no lookup is made for objects not bound to a job;
		// otherwise the flag says whether a Job with that uuid still exists.
		final boolean existsJob = bo.getJobUuid() != null && genericResolver.exists(Job.class, "uuid",
				bo.getJobUuid());
		// Pair of repository id lists: first the repositories holding immutable savepoints of this
		// object, second the subset whose immutable savepoints are corrupted; both are empty when
		// the object has no repository.
		final Pair<List<Long>, List<Long>> immutableBrIdList = getImmutableRepositoryList(bo);
		final List<Long> immutableSavePointBrIdList = immutableBrIdList.getOne();
		final List<Long> immutableCorruptedSavepointBrIdList = immutableBrIdList.getTwo();

		// The response's encryption pair is unpacked below: its first element becomes the
		// encryption state and its second the password state.
		final CheckEncryptionStateResponse response = backupObjectService.getBackupObjectEncryptionState(bo);

		// Status and progress stay null when the object has no state info, while stats are read
		// without a null check, so getStats() must return non-null here.
		final BackupObjectDto dto = new BackupObjectDto().setId(bo.getId()).setUuid(bo.getUuid())
				.setName(bo.getName()).setHasRootDisk(bo.hasRootDisk()).setUpdated(bo.getUpdated())
				.setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
				.setSourceType(DtoHelperService.convertTo(BackupObjectDto.SOURCE_TYPE.class, bo.getSourceType()))
				.setCorrupted(bo.getStats().getCorrupted()).setNotFound(bo.getStats().getNotFound())
				.setConsumed(bo.getStats().getConsumed())
				.setStatus(bo.getStateInfo() != null
						? DtoHelperService.convertTo(BackupObjectDto.STATUS.class, bo.getStateInfo().getStatus())
						: null)
				.setProgress(bo.getStateInfo() != null ? bo.getStateInfo().getProgress() : null)
				.setLockedShared(lockedStatus.isShared()).setLockedExclusive(lockedStatus.isExclusive())
				.setLockReasons(dtoHelperService.getLockReasons(lockedStatus)).setIsAccessible(bo.isAccessible())
				.setLastSavePointCreatedDate(lastSavepointCreatedDate).setIsChild(bo.isChild())
				.setJobName(bo.getJobName()).setJobUuid(bo.getJobUuid()).setIsExistJob(existsJob)
				.setImmutableSavepointRepositoryIdList(immutableSavePointBrIdList)
				.setImmutableCorruptedSavepointRepositoryIdList(immutableCorruptedSavepointBrIdList)
				.setIsVmTemplate(bo.isVmTemplate())
				.setEncryptionState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_STATE.class,
						response.getEncryptionState().getOne()))
				.setPasswordState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_PASSWORD_STATE.class,
						response.getEncryptionState().getTwo()))
				.setCanProvidePassword(response.canProvidePassword());
		// A repository-backed object reports its repository and transporter; an object without a
		// repository reports its last tape cartridge instead.
		if (bo.getRepository() != null) {
			TransporterHost transporterHost;
			// For a federated repository with a last savepoint, the transporter comes from the
			// repository that actually holds that savepoint; otherwise the repository's own
			// desired transporter is used.
			if (bo.getRepository().isFederatedRepository() && bo.getLastSavepoint() != null) {
				final BackupRepository lastBr = genericResolver.get(BackupRepository.class,
						bo.getLastSavepoint().getActualRepositoryId());
				transporterHost = lastBr.getTransporterHostDesired();
			} else {
				transporterHost = bo.getRepository().getTransporterHostDesired();
			}

			dto.setRepositoryVid(InventoryTypeService.toVid(bo.getRepository()))
					.setTransporterVid(
							transporterHost == null ? null : InventoryTypeService.toVid(transporterHost));
		} else {
			// Precondition: the tape service must return a cartridge for each object without a
			// repository, since the result is used directly.
			TapeCartridge cartridge = tapeCartridgeService.getLastCartridgeByBo(bo);
			dto.setRepositoryVid(InventoryTypeService.toVid(cartridge));

			// For an OFFLINE cartridge the transporter vid is left unset and the device is not
			// touched; otherwise it comes from the device's assigned transporter, or stays null
			// when none is assigned.
			if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
				final TapeDevice tapeDevice = cartridge.getDevice();
				dto.setTransporterVid(tapeDevice.getAssignedTransporter() == null ? null
						: InventoryTypeService.toVid(tapeDevice.getAssignedTransporter()));
			}
		}
		return dto;
	}

	/**
	 * Get immutable repository list & corrupted immutable repository list
	 */
	private Pair<List<Long>, List<Long>> getImmutableRepositoryList(BackupObject bo) {
		// Both lists start empty and only ever receive repository ids, so a caller always gets two
		// non-null lists.
		final List<Long> immutableRepoIdList = new ArrayList<>();
		final List<Long> immutableCorruptedRepoIdList = new ArrayList<>();

		// Without a repository there is nothing to check, so two empty lists are returned.
		if (bo.getRepository() == null) {
			return new ImmutablePair<>(immutableRepoIdList, immutableCorruptedRepoIdList);
		}

		if (bo.getRepository().isFederatedRepository()) {
			// Savepoints of a federated object can sit in different members; distinct() keeps one
			// entry per member, so savepoints in members 4, 4 and 7 give [4, 7] and each member is
			// queried once.
			final List<Long> actualBrs = bo.getSavepoints().stream()
					.map(Savepoint::getActualRepositoryId).distinct()
					.collect(Collectors.toList());

			for (Long brmId : actualBrs) {
				final BackupRepository brm = genericResolver.get(BackupRepository.class, brmId);
				// The first check, with false, admits the member to the immutable list; only then
				// is the second check, with true, made, so the corrupted list is always a subset
				// of the immutable list.
				if (backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(bo, brm, false)) {
					immutableRepoIdList.add(brm.getId());

					if (backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(bo, brm, true)) {
						immutableCorruptedRepoIdList.add(brm.getId());
					}
				}
			}
		} else {
			// A non-federated object has a single repository, so each list holds at most that
			// repository's id.
			if (backupObjectService.hasImmutableSavepoint(bo)) {
				immutableRepoIdList.add(bo.getRepository().getId());

				if (backupObjectService.hasImmutableCorruptedOrMissingSavepoint(bo)) {
					immutableCorruptedRepoIdList.add(bo.getRepository().getId());
				}
			}
		}

		return new ImmutablePair<>(immutableRepoIdList, immutableCorruptedRepoIdList);
	}

	/**
	 * Converts BackupRepository to DTO
	 */
	public BackupRepositoryDto toDto(BackupRepository br, DateTime now) throws BackupObjectServiceException {
		// Any Throwable during conversion, including runtime errors from the unchecked lookups, is
		// rethrown wrapped in BackupObjectServiceException, so callers see one checked exception
		// type.
		try {
			// Stats-derived sizes and backup count fall back to 0 without stats; wasDiscoveredOnce
			// is true only when neither a create nor an import is pending; non-empty stored
			// passwords are replaced by a fixed placeholder so the DTO never carries the real
			// value, and empty ones become null; Azure blob type is BLOCK_BLOB only when the model
			// says so, and every other case, null included, maps to PAGE_BLOB.
			final BackupRepositoryDto dto = new BackupRepositoryDto().setId(br.getId())
					.setState(DtoHelperService.convertTo(ApiConstants.STATE.class, br.getState()))
					.setStatus(DtoHelperService.convertTo(BackupRepositoryDto.STATUS.class,
							br.getStateInfo().getStatus()))
					.setChangeStatus(
							DtoHelperService.convertTo(BackupRepositoryDto.CHANGE_STATUS.class,
									br.getStateInfo().getChangeStatus()))
					.setDataStorageType(
							DtoHelperService.convertTo(BackupRepositoryDto.DATA_STORAGE_TYPE.class,
									br.getDataStorageType()))
					.setType(DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getTypeDesired()))
					.setName(br.getNameDesired()).setDescription(br.getDescriptionDesired())
					.setSize(br.getStats() != null ? br.getStats().getCapacity() : 0)
					.setFree(br.getStats() != null ? br.getStats().getFreeSpace() : 0)
					.setAllocated(br.getStats() != null ? br.getStats().getAllocated() : 0)
					.setConsumed(br.getStats() != null ? br.getStats().getConsumed() : 0)
					.setAttached(br.getStateInfo().getAttached()).setIsAccessible(br.isAccessible())
					.setConsistent(br.getStateInfo().getConsistent()).setLicensed(br.getStateInfo().getLicensed())
					.setCreateIsPending(br.getStateInfo().getChangeStatus().createIsPending())
					.setImportIsPending(br.getStateInfo().getChangeStatus().importIsPending())
					.setWasEdited(br.getStateInfo().getChangeStatus().changeIsPending())
					.setWasDiscoveredOnce(!br.getStateInfo().getChangeStatus().createIsPending()
							&& !br.getStateInfo().getChangeStatus().importIsPending())
					.setBackupCount(br.getStats() != null ? br.getStats().getBackupCount() : 0)
					.setPath(br.getPathDesired())
					.setTransporterId(
							br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getId())
					.setTransporterVid(br.getTransporterHostDesired() == null ? null
							: InventoryTypeService.toVid(br.getTransporterHostDesired()))
					.setTransporterName(
							br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getName())
					.setTransporterState(
							br.getTransporterHostDesired() == null ? null
									: DtoHelperService.convertTo(ApiConstants.STATE.class,
											br.getTransporterHostDesired().getState()))
					.setTransporterCaps(getTransporterCapsMap(br)).setUsername(br.getUsernameDesired())
					.setPassword(!StringUtils.isEmpty(br.getPasswordDesired()) ? "$FAKE_PASSWORD$" : null)
					.setAdvancedMountOptions(br.getAdvancedMountOptionsDesired())
					.setStorageSize(br.getStorageSizeDesired()).setChunkSize(br.getChunkSize())
					.setVolumeType(br.getVolumeType()).setAutoSize(br.getAutoSizeDesired())
					.setIsStoreInSeparateFile(br.isIncrementalWithFullBackup())
					.setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
					.setCompressionRatio(br.getCompressionRatio()).setDeduplication(br.getDeduplication())
					.setDeduplicationRatio(br.getDeduplicationRatio()).setEncryption(br.getEncryption())
					.setEncryptionPassword(
							!StringUtils.isEmpty(br.getEncryptionPassword()) ? "$FAKE_PASSWORD$" : null)
					.setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSyncDesired())
					.setFederatedRepositoryId(br.getFederatedRepositoryId())
					.setAzureBlobType(br.getAzureBlobType() != null
							&& br.getAzureBlobType() == BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB
							? BackupRepositoryDto.AZURE_BLOB_TYPE.BLOCK_BLOB
							: BackupRepositoryDto.AZURE_BLOB_TYPE.PAGE_BLOB);

			// A member repository also shows its federated parent's name, loaded by the parent id,
			// and its own membership state.
			if (br.isFederatedRepositoryMember()) {
				dto.setFederatedRepositoryName((genericResolver
						.get(BackupRepository.class, br.getFederatedRepositoryId())).getName());

				dto.setFederatedRepositoryState(
						DtoHelperService.convertTo(BackupRepositoryDto.FEDERATED_REPOSITORY_STATE.class,
								br.getStateInfo().getFederatedRepositoryState()));
			}

			// At most one provider-specific block applies, chosen by the repository's actual type
			// rather than the desired type used for the DTO type field; a cloud type is skipped
			// when its bucket or container is absent.
			if (br.getType() == BackupRepository.TYPE.AMAZON_S3 && br.getBucketDesired() != null) {
				final Bucket bucket = br.getBucketDesired();
				dto.setAwsAccountId(bucket.getDiscoveryItem().getId())
						.setAwsAccountName(bucket.getDiscoveryItem().getName())
						.setRegionId(bucket.getRegion().getId()).setRegionName(bucket.getRegion().getName())
						.setBucketId(bucket.getId()).setBucketName(bucket.getName());
			} else if (br.getType() == BackupRepository.TYPE.WASABI && br.getWasabiBucketDesired() != null) {
				final WasabiBucket wasabiBucket = br.getWasabiBucketDesired();
				dto.setWasabiAccountId(wasabiBucket.getDiscoveryItem().getId())
						.setWasabiAccountName(wasabiBucket.getDiscoveryItem().getName())
						.setWasabiRegionId(wasabiBucket.getRegion().getId())
						.setWasabiRegionName(wasabiBucket.getRegion().getName())
						.setWasabiBucketId(wasabiBucket.getId())
						.setWasabiBucketName(wasabiBucket.getName());
			} else if (br.getType() == BackupRepository.TYPE.AZURE_BLOB && br.getContainerDesired() != null) {
				// For Azure the account name and access tier come from the container's discovery
				// item, and no region is set.
				final AzureBlobContainer container = br.getContainerDesired();
				dto.setAzureAccountId(container.getDiscoveryItem().getId())
						.setAzureBlobContainerId(container.getId())
						.setAzureAccountName(container.getDiscoveryItem().getStorageAccount())
						.setAzureAccessTier(DtoHelperService.convertTo(BackupRepositoryDto.AZURE_ACCESS_TIER.class,
								container.getDiscoveryItem().getAccessTier()));
			} else if (br.getType() == BackupRepository.TYPE.BACKBLAZE && br.getBackblazeBucketDesired() != null) {
				final BackblazeBucket backblazeBucket = br.getBackblazeBucketDesired();
				dto.setBackblazeAccountId(backblazeBucket.getDiscoveryItem().getId())
						.setBackblazeAccountName(backblazeBucket.getDiscoveryItem().getName())
						.setBackblazeRegionName(backblazeBucket.getDiscoveryItem().getRegion())
						.setBackblazeBucketId(backblazeBucket.getId())
						.setBackblazeBucketName(backblazeBucket.getName());
			} else if (br.getType() == BackupRepository.TYPE.S3_COMPATIBLE && br.getS3CompatibleBucket() != null) {
				final S3CompatibleBucket s3CompatibleBucket = br.getS3CompatibleBucket();
				dto.setS3CompatibleAccountId(s3CompatibleBucket.getDiscoveryItem().getId())
						.setS3CompatibleAccountName(s3CompatibleBucket.getDiscoveryItem().getName())
						.setS3CompatibleRegionName(s3CompatibleBucket.getRegion().getName())
						.setS3CompatibleBucketId(s3CompatibleBucket.getId())
						.setS3CompatibleBucketName(s3CompatibleBucket.getName());
			} else if (br.getType() == BackupRepository.TYPE.DEDUPLICATION_APPLIANCE) {
				// Immutability support is true only for an explicit Boolean.TRUE; null counts as
				// false.
				final BackupRepositoryDto.DEVICE_TYPE deviceType = DtoHelperService.convertTo(
						BackupRepositoryDto.DEVICE_TYPE.class, br.getDeviceTypeDesired());
				dto.setDeviceType(deviceType)
						.setConnectionType(DtoHelperService.convertTo(BackupRepositoryDto.CONNECTION_TYPE.class,
								br.getConnectionTypeDesired()))
						.setServerName(br.getServerNameDesired())
						.setCofcIdentifier(br.getCofcIdentifierDesired())
						.setCatalystStoreName(br.getCatalystStoreNameDesired())
						.setBackupImmutabilitySupport(Boolean.TRUE.equals(br.getBackupImmutabilitySupportDesired()));
			} else if (br.getType() == BackupRepository.TYPE.FEDERATED) {
				// Members are found by querying repositories whose federatedRepositoryId equals
				// this repository's id.
				final List<BackupRepository> repositoryMembers = genericResolver
						.getMultipleByAttribute(BackupRepository.class, null, "federatedRepositoryId", br.getId());
				final List<String> transporterVids = new ArrayList<>(repositoryMembers.size());
				final List<String> transporterNames = new ArrayList<>(repositoryMembers.size());
				final List<Long> repositoryMemberIds = new ArrayList<>(repositoryMembers.size());
				int totalAvailableMember = 0;

				Long spaceStatistics = 0L;
				// Every member contributes its id, but only unlocked members count as available
				// and add their space statistic. Example: free space 1000 with unlocked members
				// using 200 and 300 plus one locked member gives availableFree 500,
				// totalAvailableMember 2 and three member ids.
				for (BackupRepository member : repositoryMembers) {
					final String transporterVid = InventoryTypeService.toVid(member.getTransporterHost());
					// The vid list is checked before adding, so vids and names stay parallel and
					// hold each transporter once even when several members share it.
					if (!transporterVids.contains(transporterVid)) {
						transporterVids.add(transporterVid);
						transporterNames.add(member.getTransporterHost().getName());
					}
					repositoryMemberIds.add(member.getId());

					if (member.isFederatedRepositoryMemberLocked()) {
						continue;
					}

					totalAvailableMember++;
					spaceStatistics += federatedRepositorySpaceUsageStatisticService
							.getSpaceStatistic(member);

				}

				dto.setAvailableFree(br.getFreeSpace() - spaceStatistics)
						.setTotalAvailableMember(totalAvailableMember)
						.setFederatedRepositoryMembers(repositoryMemberIds)
						.setTransporterVids(transporterVids).setTransporterNames(transporterNames);
			}

			// Runs after the basic fields so the per-hypervisor total can replace the stats-based
			// backup count set above.
			setupBackupCountMap(br, dto);
			setupAwsBackupRootDiskMap(br, dto);

			// maintenance
			BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();
			// Maintenance settings are filled only when maintenance info exists, and each schedule
			// is converted only when set, otherwise null.
			if (maintenanceInfo != null) {
				dto.setSelfHeal(maintenanceInfo.getSelfHealDesired())
						.setUseSelfHealSchedule(maintenanceInfo.getUseSelfHealScheduleDesired())
						.setUseVerificationSchedule(maintenanceInfo.getUseVerificationScheduleDesired())
						.setUseConsolidationSchedule(maintenanceInfo.getUseConsolidationScheduleDesired())
						.setUseDetachSchedule(maintenanceInfo.getUseDetachScheduleDesired());

				Schedule schedule = maintenanceInfo.getSelfHealScheduleDesired();
				dto.setSelfHealSchedule(schedule == null ? null : DtoHelperService.create(schedule))
						.setSelfHealOverrideJobs(maintenanceInfo.getSelfHealOverrideJobsDesired());

				schedule = maintenanceInfo.getVerificationScheduleDesired();
				dto.setVerificationSchedule(schedule == null ? null : DtoHelperService.create(schedule))
						.setVerificationOverrideJobs(maintenanceInfo.getVerificationOverrideJobsDesired());

				schedule = maintenanceInfo.getConsolidationScheduleDesired();
				dto.setConsolidationSchedule(schedule == null ? null : DtoHelperService.create(schedule))
						.setConsolidationOverrideJobs(maintenanceInfo.getConsolidationOverrideJobsDesired());

				schedule = maintenanceInfo.getDetachScheduleDesired();
				dto.setDetachSchedule(schedule == null ? null : DtoHelperService.create(schedule));

				schedule = maintenanceInfo.getAttachScheduleDesired();
				dto.setAttachSchedule(schedule == null ? null : DtoHelperService.create(schedule))
						.setDeleteAndRecreateOnAttach(maintenanceInfo.getDeleteAndRecreateOnAttachDesired());
			}

			// Progress from the state info is written here but replaced below by the running
			// operation's progress, or by 0 when no operation exists.
			dto.setProgress(br.getStateInfo().getProgress())
					.setPreventModification(br.getPreventModification());
			Alert alert = br.getStateInfo().getAlert();
			if (alert != null) {
				dto.setAlertErrorCode(alert.getErrorCode()).setAlertTitle(br.getStateInfo().getAlert().getTitle())
						.setAlertDescription(br.getStateInfo().getAlert().getDescription());
			}
			// locks and operation
			LockedStatus transporterLockedStatus;
			// A federated repository gets a fixed not-locked transporter status instead of a
			// lookup on its own desired transporter.
			if (br.isFederatedRepository()) {
				transporterLockedStatus = new LockedStatus(false, false, Collections.emptyList());
			} else {
				transporterLockedStatus = lockService.getLockedStatus(br.getTransporterHostDesired());
			}
			final LockedStatus lockedStatus = lockService.getLockedStatus(br);
			// The repository's unique operation is looked up by a vid built from the repository
			// type and the DTO id; with none, start is null and relative start and progress are 0.
			final Operation operation = operationService.getUnique(InventoryTypeService
					.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, dto.getId()));
			dto.setOperationStart(operation == null ? null : operation.getCreateTime())
					.setOperationStartRelative(
							operation == null ? 0 : RenderingUtils.msRelative(operation.getCreateTime(), now))
					.setProgress(operation == null ? 0 : operation.getProgressListener().getCurrentProgress())
					.setTransporterLockedExclusive(transporterLockedStatus.isExclusive())
					.setTransporterLockedReasons(dtoHelperService.getLockReasons(transporterLockedStatus))
					.setLockedShared(lockedStatus.isShared()).setLockedExclusive(lockedStatus.isExclusive())
					.setLockReasons(dtoHelperService.getLockReasons(lockedStatus));

			// tenant
			if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
				// In multitenancy mode the master tenant sees which local tenant owns the
				// repository, while any other tenant sees only the master tenant vid.
				if (MultitenancyInfoService.isMasterTenant()) {
					Tenant tenant = br.getTenant();
					if (tenant != null) {
						dto.setLocalTenantVid(InventoryTypeService.toVid(tenant));
						dto.setLocalTenantName(tenant.getName());
					}
				} else {
					dto.setMasterTenantVid(br.getMasterTenantVid());
				}
			}

			final boolean hasImmutableSavepoint = backupRepositoryService.hasImmutableSavepoint(br);

			dto.setObjectLockSupported(br.isImmutableObjectLockSupported())
					.setHasImmutableSavepoint(hasImmutableSavepoint)
					.setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivilegesDesired());

			dto.setMaintenanceInterrupted(br.getStateInfo().getMaintenanceInterrupted());

			// Self-backup is flagged when either a self-backup object is stored in the repository
			// or the self-backup service reports the repository as a backup target.
			final boolean hasSelfBackup = backupObjectService.hasSelfBackupObject(br)
					|| selfBackupService.isBackupTarget(br);
			dto.setHasSelfBackup(hasSelfBackup);

			// Job use immutable repository
			boolean hasJobUseImmutable = false;
			// Jobs are only checked for repositories supporting object lock; a JobServiceException
			// leaves the flag false rather than failing the conversion.
			if (br.isImmutableObjectLockSupported()) {
				try {
					hasJobUseImmutable = jobService
							.hasImmutableJobUseRepository(InventoryTypeService.toVid(br));
				} catch (JobServiceException e) {
					// ignore
				}
			}
			dto.setHasJobUseImmutable(hasJobUseImmutable);
			dto.setSupportFederatedRepository(br.isSupportFederatedRepository());

			return dto;
		} catch (Throwable t) {
			throw new BackupObjectServiceException(t);
		}
	}

	/**
	 * Setup aws completed backup "Root Disk" as map of hv type count
	 */
	private void setupAwsBackupRootDiskMap(BackupRepository br, BackupRepositoryDto dto)
			throws BackupObjectServiceException {

		// SaaS repositories get an empty map; otherwise AWS backup objects in the repository that
		// have a root disk are counted per converted hypervisor type, then per source type.
		// Example: three AWS objects, two with a root disk and the same source type, give one
		// inner entry mapping that source type to 2.
		Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupHasRootDiskMap;
		if (br.getDataStorageType() != BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY) {
			final List<BackupObject> boList = backupObjectService.getByRepositoryAndHvType(br,
					CommonConstants.HvType.AWS);
			// LinkedHashMap keeps hypervisor types in the order they are first met in the object
			// list.
			hvTypeBackupHasRootDiskMap = new LinkedHashMap<>();
			for (BackupObject bo : boList) {
				if (bo.hasRootDisk()) {
					final ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class,
							bo.getHvType());

					final Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long> currentBackupHasRootDiskCount = hvTypeBackupHasRootDiskMap
							.computeIfAbsent(hvType, k -> new HashMap<>());

					final ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType = DtoHelperService.convertTo(
							ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class,
							bo.getSourceType());
					// A source type not yet seen starts at 0 before the increment.
					Long total = currentBackupHasRootDiskCount.get(sourceType);
					if (total == null) {
						total = 0L;
					}

					currentBackupHasRootDiskCount.put(sourceType, total + 1);
				}
			}
		} else {
			// Collections.emptyMap() is immutable, so in this case the DTO receives a read-only
			// map.
			hvTypeBackupHasRootDiskMap = Collections.emptyMap();
		}

		dto.setHvTypeBackupHasRootDiskCount(hvTypeBackupHasRootDiskMap);
	}

	/**
	 * Setup completed backup count as map of hv type count
	 */
	private void setupBackupCountMap(BackupRepository br, BackupRepositoryDto dto)
			throws BackupObjectServiceException {
		// Counts arrive keyed by internal hypervisor and source types and are re-keyed to their
		// API enums while every count is summed. Example: one hypervisor with counts 3 and 1 plus
		// another with none yields one DTO entry and a total of 4.
		final Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> hvTypeBackupCountMapRaw = backupObjectService
				.getPerHypervisorCount(br);

		final Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupCountMap = new HashMap<>();

		long total = 0;

		for (Map.Entry<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> entry : hvTypeBackupCountMapRaw
				.entrySet()) {
			final Map<BackupObject.SOURCE_TYPE, Long> valueSourceTypeRaw = entry.getValue();

			final Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long> valueSourceType = new HashMap<>();

			for (Map.Entry<BackupObject.SOURCE_TYPE, Long> entrySourceType : valueSourceTypeRaw
					.entrySet()) {
				valueSourceType
						.put(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class,
								entrySourceType.getKey()), entrySourceType.getValue());

				total += entrySourceType.getValue();
			}

			// Hypervisors with no source-type counts are left out of the DTO map.
			if (!valueSourceType.keySet().isEmpty()) {
				hvTypeBackupCountMap.put(DtoHelperService.convertTo(ApiConstants.HvType.class, entry.getKey()),
						valueSourceType);
			}
		}

		dto.setHvTypeBackupCount(hvTypeBackupCountMap);

		// The summed total replaces the stats-based backup count only for repositories without a
		// tenant; tenant-owned repositories keep the stats value.
		if (br.getTenant() == null) {
			dto.setBackupCount(total);
		}
	}

	/**
	 * Converts MaintenanceExecution to RepositoryMaintenanceInfoDto
	 */
	public RepositoryMaintenanceInfoDto toRepoMaintenanceInfoDto(BackupRepository br,
			MaintenanceExecution execution, CalendarEventDto.TYPE calendarEventType)
			throws BackupObjectServiceException {
		// The embedded repository DTO is built as of the current time; any Throwable, including
		// one from that nested conversion, is rethrown as BackupObjectServiceException.
		try {

			final RepositoryMaintenanceInfoDto dto = new RepositoryMaintenanceInfoDto()
					.setBackupRepository(toDto(br, DatetimeUtils.getCurrentDatetime()))
					.setType(calendarEventType);

			// A null execution means no maintenance run is recorded, so only the flag is set and
			// the last-run status stays unset.
			if (execution == null) {
				dto.setHasLastRunMaintenace(false);
			} else {
				dto.setHasLastRunMaintenace(true);

				final MaintenanceExecution.STATE executionState = execution.getState();

				// The execution state is mapped directly onto the calendar event's last-run status
				// enum.
				dto.setLastRunStatus(
						DtoHelperService.convertTo(ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS.class,
								executionState));
			}

			return dto;
		} catch (Throwable t) {
			throw new BackupObjectServiceException(t);
		}
	}

	/**
	 * Setup savepoint information, such as accessibility, the immutable savepoint, immutable expired date
	 * etc.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public void setOtherSavepointInfo(Long boId, Savepoint sp, SavepointDto dto,
			CollectFullSavepointsCorruptionStateResponse stateInfo, Savepoint previousSavepoint) {

		// The defaults describe a savepoint that is not immutable and has no repository time; they
		// change only when the repository supports object lock.
		boolean shouldCheckImmutableSavepoint = false;
		boolean isImmutableSavepoint = false;
		boolean hasImmutableExpired = false;
		DateTime repositoryTime = null;
		DateTime immutableExpired = null;

		// noRollbackFor = Throwable means an exception thrown in this method does not by itself
		// mark the surrounding transaction for rollback.
		final BackupObject bo = genericResolver.get(BackupObject.class, boId);
		final BackupRepository repository = genericResolver.reattach(bo.getRepository());
		boolean shouldCheckDependentSp;
		// Dependent savepoints are checked only for INCREMENTAL_WITH_FULL_BACKUPS storage, while
		// an object without a repository is always checked.
		if (repository != null) {
			shouldCheckDependentSp = repository.getDataStorageType()
					.equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
			shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();
			// Repository time is fetched only for object-lock repositories and serves as the
			// reference for both immutability calls below.
			repositoryTime = shouldCheckImmutableSavepoint
					? backupRepositoryService.getRepositoryTime(repository)
					: null;
		} else {
			shouldCheckDependentSp = true;
		}

		if (shouldCheckImmutableSavepoint) {
			immutableExpired = savepointService.getImmutableExpiredDate(sp, repositoryTime);
			// An expiry date means the savepoint is immutable; whether that date has already
			// passed is asked separately.
			isImmutableSavepoint = immutableExpired != null;
			hasImmutableExpired = savepointService.isImmutableExpired(sp, repositoryTime);
		}

		// True only when dependency checking applies and the given previous savepoint is an
		// INCREMENTAL not pending removal; a full or removable previous savepoint, or none, gives
		// false.
		boolean hasDependentSp = shouldCheckDependentSp && previousSavepoint != null
				&& previousSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL)
				&& !previousSavepoint.isPendingRemoval();

		// flags a full savepoint that is the only remaining uncorrupted one, or the only corrupted one
		boolean isLastCorruptedRemaining = false;
		boolean isLastUncorruptedRemaining = false;

		final Savepoint lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
		final Savepoint lastCorruptedSp = stateInfo.getLastCorruptedSp();
		final int totalUncorruptedSpCount = stateInfo.getHealthy();
		final int totalCorruptedSpCount = stateInfo.getCorrupted();

		// Example: healthy 1 with last uncorrupted id 42 and sp id 42 sets the uncorrupted flag;
		// healthy 0, corrupted 1 and a matching last corrupted id sets the corrupted flag; any
		// other counts, or a non-FULL savepoint, leave both false.
		if (sp.getType() == Savepoint.TYPE.FULL) {
			if (totalUncorruptedSpCount == 1) {
				if (lastUncorruptedSp != null && sp.getId().equals(lastUncorruptedSp.getId())) {
					isLastUncorruptedRemaining = true;
				}
			} else if (totalUncorruptedSpCount == 0 && totalCorruptedSpCount == 1) {
				if (lastCorruptedSp != null && sp.getId().equals(lastCorruptedSp.getId())) {
					isLastCorruptedRemaining = true;
				}
			}
		}

		// Access needs the object accessible and, when the savepoint names an actual repository,
		// that repository accessible too; the repository is loaded only when the object is
		// accessible.
		boolean isAccessible = bo.isAccessible();
		if (isAccessible && sp.getActualRepositoryId() != null) {
			final BackupRepository actualRepository = genericResolver.get(BackupRepository.class,
					sp.getActualRepositoryId());
			isAccessible = actualRepository.isAccessible();
		}

		//@formatter:off
		dto.setAccessible(isAccessible)
			.setImmutableExpired(immutableExpired)
			.setHasImmutableExpired(hasImmutableExpired)
			.setImmutableSavepoint(isImmutableSavepoint)
			.setLastCorruptedRemaining(isLastCorruptedRemaining)
			.setLastUncorruptedRemaining(isLastUncorruptedRemaining)
			.setHasDependentSp(hasDependentSp);

		// Root-disk presence is read from the reattached savepoint and set only for objects that
		// support root disks; otherwise the DTO field is left untouched.
		if (bo.supportsRootDisk()) {
			dto.setHasRootDisk(genericResolver.reattach(sp).hasRootDisk());
		}
		//@formatter:on
	}

	/**
	 * Get transporter caps for BackupRepository as map
	 */
	private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> getTransporterCapsMap(BackupRepository br) {
		// A BackupServiceException from the member listing yields an empty map instead of
		// propagating.
		try {
			// For a federated repository the first member's map is the base, and each later member
			// fills only entries not already true, so a capability ends true if any member reports
			// true, otherwise it holds the last member's value. Keys come from the first member's
			// map, and with no members the result is null.
			if (br.isFederatedRepository()) {
				Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capsMap = null;

				final List<BackupRepository> repositoryMembers = backupService
						.getAllFederatedRepositoryMember(br);
				for (BackupRepository member : repositoryMembers) {
					final Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capsMapMember = dtoHelperService
							.getTransporterCapsMap(member.getTransporterHostDesired());
					if (capsMap == null) {
						capsMap = capsMapMember;
						continue;
					}

					for (Map.Entry<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> entry : capsMap.entrySet()) {
						if (entry.getValue() != null && entry.getValue() == true) {
							continue;
						}

						entry.setValue(capsMapMember.get(entry.getKey()));
					}
				}

				return capsMap;
			} else {
				// A non-federated repository reports its desired transporter's capabilities.
				return dtoHelperService.getTransporterCapsMap(br.getTransporterHostDesired());
			}
		} catch (BackupServiceException e) {
			return Collections.emptyMap();
		}
	}
}
