/*
 * Builds the savepoint list for one inventory item as DTOs, capped at a limit. run validates the
 * vid and defaults the limit. It then either hands database vids to a savepoint integration chosen
 * by the vid's hypervisor type or calls collectSavepointsForNonDatabase, and wraps any exception
 * from either path in JobManagementException. For backup objects and VMs, per-parent and
 * per-repository facts are gathered once and corruption totals are computed over the whole
 * savepoint list. toDto then turns each savepoint, walked from the last index backwards, into a
 * DTO enriched with lock, dependency, immutability and encryption flags.
 */
package com.company.product.services.job.management.facade.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetSavepointsOperation {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private JobDtoConversionService jobDtoConversionService;
    @Autowired
    private LockService lockService;
    @Autowired
    private SelfBackupService selfBackupService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private BackupObjectService backupObjectService;


    /**
     * Limit applied when the caller passes none; with 1500 savepoints and no limit, the DTOs for
     * indices 1499 down to 500 are returned.
     */
    private static final int MAXIMUM_SAVEPOINT_LIST = 1000;

    /**
     * Only a positive limit truncates the result: the count is raised before it is compared, so a
     * limit of zero or below never matches and every savepoint is returned.
     */
    public List<SavepointDto> run(String vid, @N Integer limit) throws JobManagementException {
        // Runs before the try block, so a validation failure is not wrapped in
        // JobManagementException.
        ValidationUtils.assertValidVid(vid, "common.error.valid.vid", "vid");
        try {
            if (limit == null) {
                limit = MAXIMUM_SAVEPOINT_LIST;
            }

            final List<SavepointDto> dtoList;
            // Database vids skip the local walk entirely; the integration receives the
            // already-defaulted limit and produces the DTOs itself.
            if (InventoryTypeService.isDatabase(vid)) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
                SavepointFacadeIntegration integration = integrationLocatorService.getIntegrations(SavepointFacadeIntegration.class).get(typeInfo.getHvType());
                dtoList = integration.getSavepoints(vid, limit);
            } else {
                dtoList = collectSavepointsForNonDatabase(vid, limit);
            }
            return dtoList;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    private List<SavepointDto> collectSavepointsForNonDatabase(String vid, Integer limit) {
        Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
        boolean isAccessible, isSelfBackup = false, hasRootDisk;

        List<Savepoint> savepoints;
        boolean shouldCheckDependentSp = false;
        boolean belongIncrementalWithFullRepo = false;
        boolean shouldCheckImmutableSavepoint = false;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        DateTime repositoryTime = null;
        ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType = null;

        if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(vidInfo.getOne())) {
            // A backup object vid that no longer resolves yields an empty list instead of an
            // error.
            boolean boExists = InventoryUtils.exists(gr, vid);
            if (!boExists) {
                // return early
                return new ArrayList<>();
            }
            BackupObject bo = InventoryUtils.getExisting(gr, vid);
            BackupRepository repository = bo.getRepository();
            if (repository != null) {
                shouldCheckDependentSp = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();
                // Repository time is fetched only when object lock is supported, because only the
                // immutability checks in toDto use it.
                repositoryTime = shouldCheckImmutableSavepoint ? backupRepositoryService.getRepositoryTime(repository) : null;
                repositoryDataStorageType = DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, repository.getDataStorageType());
            } else {
                // Without a repository, dependency checking is switched on, while immutability
                // stays off and the storage type stays null for the DTO conversion.
                shouldCheckDependentSp = true;
            }
            belongIncrementalWithFullRepo = shouldCheckDependentSp;
            savepoints = bo.getSavepoints();
            isAccessible = bo.isAccessible();
            // Only backup objects can be self-backups; VMs leave this false, so no per-savepoint
            // encryption lookup through SelfBackupService is made for them.
            isSelfBackup = bo.getSourceType() == BackupObject.SOURCE_TYPE.SELF_BACKUP;
            hasRootDisk = bo.supportsRootDisk();

        } else if (InventoryTypeService.isVm(vid)) {
            VirtualMachine vm = InventoryUtils.getExisting(gr, vid);
            savepoints = vm.getSavepoints();
            isAccessible = vm.isAccessible();
            hasRootDisk = vm.supportsRootDisk();
        } else {
            throw new FeatureNotSupportedException("unsupported savepoint parent type: " + vidInfo.getOne());
        }

        List<SavepointDto> dtos = new ArrayList<>(savepoints.size());
        Savepoint previousSavepoint = null;
        int count = 0;
        // size is the full list length, not the limit; toDto compares each index against it to
        // mark the latest savepoint.
        int size = savepoints.size();

        // Corruption state is computed once over all savepoints, so the healthy and corrupted
        // totals describe the whole list even when the limit cuts the output short.
        CollectFullSavepointsCorruptionStateResponse stateInfo = savepointService.collectFullSavepointsCorruptionState(savepoints);

        Savepoint lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
        Savepoint lastCorruptedSp = stateInfo.getLastCorruptedSp();

        int totalUncorruptedSpCount = stateInfo.getHealthy();
        int totalCorruptedSpCount = stateInfo.getCorrupted();

        // Walks from the last index backwards, so previousSavepoint holds the savepoint at index i
        // + 1, handled in the prior iteration, which toDto uses to decide whether sp has a
        // dependent.
        for (int i = size - 1; i >= 0; i--) {
            Savepoint sp = savepoints.get(i);
            SavepointDto savepointDto = toDto(sp, isAccessible, isSelfBackup, hasRootDisk, shouldCheckDependentSp, belongIncrementalWithFullRepo,
                    shouldCheckImmutableSavepoint, now, repositoryTime, size,
                    lastUncorruptedSp, lastCorruptedSp, totalUncorruptedSpCount, totalCorruptedSpCount, previousSavepoint, i, repositoryDataStorageType);
            dtos.add(savepointDto);
            previousSavepoint = sp;
            count++;
            // Example: limit 3 with 10 savepoints emits indices 9, 8 and 7 and breaks after the
            // third add.
            if (count == limit) {
                break;
            }
        }
        return dtos;
    }

    /**
     * Builds one DTO from the shared conversion and then overlays flags. All per-parent and
     * per-repository inputs are precomputed by the caller, so each call does only per-savepoint
     * lookups: lock status, encryption and immutability.
     */
    private SavepointDto toDto(Savepoint sp, boolean isParentAccessible, boolean isSelfBackup, boolean hasRootDisk,
                               boolean shouldCheckDependentSp, boolean belongIncrementalWithFullRepo,
                               boolean shouldCheckImmutableSavepoint, DateTime now, DateTime repositoryTime, int size,
                               Savepoint lastUncorruptedSp, Savepoint lastCorruptedSp, int totalUncorruptedSpCount, int totalCorruptedSpCount, Savepoint previousSavepoint, int index,
                               ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType) {
        SavepointDto savepointDto = jobDtoConversionService.create(sp, isParentAccessible, now, repositoryDataStorageType);
        LockedStatus lockedStatus = lockService.getLockedStatus(sp);

        // A savepoint has a dependent when checking is on and the next savepoint in the list is an
        // incremental not pending removal. The savepoint at the last index has no next one, so it
        // never has a dependent.
        boolean hasDependentSp = shouldCheckDependentSp
                && previousSavepoint != null
                && previousSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL)
                && !previousSavepoint.isPendingRemoval();

        boolean isLastCorruptedRemaining = false;
        boolean isLastUncorruptedRemaining = false;
        boolean isImmutableSavepoint = false;
        boolean hasImmutableExpired = false;
        DateTime immutableExpired = null;

        // Only full savepoints can be flagged as last remaining. When the healthy total is exactly
        // one, the full savepoint whose id matches the last uncorrupted one is flagged. When it is
        // zero and exactly one is corrupted, the matching full savepoint is flagged as last
        // corrupted. Example: totals of 2 healthy and 0 corrupted set neither flag.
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

        if (isSelfBackup) {
            boolean encrypted = selfBackupService.isEncrypted(sp);
            savepointDto.setEncrypted(encrypted);
        }
        if (hasRootDisk) {
            savepointDto.setHasRootDisk(sp.hasRootDisk());
        }
        if (shouldCheckImmutableSavepoint) {
            immutableExpired = savepointService.getImmutableExpiredDate(sp, repositoryTime);
            // Immutability is inferred from the presence of an expiry date; whether that expiry
            // has passed is asked of the service separately, against repository time.
            isImmutableSavepoint = immutableExpired != null;
            hasImmutableExpired = savepointService.isImmutableExpired(sp, repositoryTime);
        }
        // Encryption state is looked up for every savepoint regardless of parent type, separately
        // from the self-backup flag above.
        CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
        Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
        // Latest refers to the position in the full list, so only the savepoint at index size - 1
        // gets it, and it is the first DTO emitted whenever the list is not empty.
        savepointDto.setLatest(index == size - 1)
                .setLastCorruptedRemaining(isLastCorruptedRemaining)
                .setLastUncorruptedRemaining(isLastUncorruptedRemaining)
                .setHasDependentSp(hasDependentSp)
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                .setBelongIncrementalWithFullRepo(belongIncrementalWithFullRepo)
                .setImmutableExpired(immutableExpired)
                .setImmutableSavepoint(isImmutableSavepoint)
                .setHasImmutableExpired(hasImmutableExpired)
                .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                .setCanProvidePassword(encryptionStateResponse.canProvidePassword());
        return savepointDto;
    }
}
