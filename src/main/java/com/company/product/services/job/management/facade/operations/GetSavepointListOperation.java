/*
 * Builds a page of savepoints for an inventory vid and wraps it in a GetSavepointListResponse. run
 * validates the request, then sends database vids to the SavepointFacadeIntegration registered for
 * their type, and sends backup objects and VMs down a local path. That local path adds a parent-id
 * criterion to the caller's DataFilter and may move the filter's start to the page holding the
 * latest or selected savepoint. It then fetches one page and turns each savepoint into a
 * SavepointDto carrying lock, corruption, dependency, immutability and encryption flags. The
 * request's filter is changed in place, so the order of these steps matters.
 */
package com.company.product.services.job.management.facade.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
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
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose collaborators are all field-injected; per-request values live only in local
 * variables, but the DataFilter taken from the request is mutated.
 */
@Component
public class GetSavepointListOperation {

    @Autowired
    private JobDtoConversionService jobDtoConversionService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private LockService lockService;

    @Autowired
    private SelfBackupService selfBackupService;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Returns whatever the chosen path produces, including null when a backup object vid does not
     * exist.
     */
    public GetSavepointListResponse run(GetSavepointListRequest request) throws JobManagementException {
        // Both checks sit outside the try, so their failures reach the caller as thrown by
        // ValidationUtils rather than wrapped.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", new Object[]{"request"});
        ValidationUtils.assertValidVid(request.getVid(), "common.error.valid.vid", new Object[]{"request.vid"});

        // Everything inside is caught as Throwable, including the checked NoSuchFieldException
        // from filter conversion and FeatureNotSupportedException, and rethrown as
        // JobManagementException.
        try {
            String vid = request.getVid();
            GetSavepointListResponse response;

            // database savepoints are listed by the integration of the database's type
            if (InventoryTypeService.isDatabase(vid)) {
                // The hypervisor type from the vid's type info is the key into the map of
                // registered integrations.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
                SavepointFacadeIntegration integration = integrationLocatorService.getIntegrations(SavepointFacadeIntegration.class)
                        .get(typeInfo.getHvType());
                response = integration.listSavepoints(request);
            } else {
                // Non-database vids must be backup objects or VMs; any other type ends in
                // FeatureNotSupportedException, wrapped by the catch below.
                response = collectSavepointsForNonDatabase(request);
            }
            return response;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Shared flags start at defaults that mean "no repository features", and only the backup
     * object branch can change most of them.
     */
    private GetSavepointListResponse collectSavepointsForNonDatabase(GetSavepointListRequest request) throws NoSuchFieldException {
        String vid = request.getVid();
        DataFilter dataFilter = request.getFilter();
        // Both page indexes stay null unless the matching request option asks for one and a page
        // index is found.
        Integer lastSpPageIndex = null;
        Integer selectedSpPageIndex = null;
        Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
        boolean isSelfBackup = false;
        boolean shouldCheckDependentSp = false;
        boolean belongIncrementalWithFullRepo = false;
        boolean shouldCheckImmutableSavepoint = false;
        // Captured once so every DTO, including the latest one, is converted against the same
        // reference time.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        DateTime repositoryTime = null;
        ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType = null;

        Savepoint lastSavePoint;
        List<Savepoint> savepoints;
        int totalCount;
        boolean isAccessible;
        boolean hasRootDisk;
        // vidInfo pairs the resource type with the numeric id; the type picks the branch.
        if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(vidInfo.getOne())) {
            boolean boExists = InventoryUtils.exists(gr, vid);
            if (!boExists) {
                // A missing backup object gives a null response rather than an exception.
                return null;
            }
            BackupObject bo = InventoryUtils.getExisting(gr, vid);
            BackupRepository repository = bo.getRepository();
            // Without a repository the object is treated as incremental-with-full: dependency
            // checks are on, immutability checks are off and the storage type stays null.
            if (repository != null) {
                shouldCheckDependentSp = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();
                // Repository time is fetched only when immutable object lock is supported, since
                // it is used only as the reference for immutability expiry.
                repositoryTime = shouldCheckImmutableSavepoint ? backupRepositoryService.getRepositoryTime(repository) : null;
                repositoryDataStorageType = DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, repository.getDataStorageType());
            } else {
                shouldCheckDependentSp = true;
            }
            belongIncrementalWithFullRepo = shouldCheckDependentSp;
            // The latest savepoint is looked up across all pages and limited to check state
            // NEUTRAL or VERIFIED and removal state NEUTRAL, so it can differ from the first item
            // on the returned page.
            lastSavePoint = savepointDao.getLatestAvailableSavepoint(bo.getId(), CollectionUtils.arl(Savepoint.CHECK_STATE
                    .NEUTRAL, Savepoint.CHECK_STATE.VERIFIED), Savepoint.REMOVAL_STATE.NEUTRAL);
            DataFilterCriterion criterion = DataFilterCriterion.create(SavepointFilter.BO_ID
                    .toString(), DataFilterCriterion.TYPE.EQ).setValue(String.valueOf(bo.getId()));
            // A filter may arrive without a criteria list; it is created so the parent criterion
            // can be appended to the request's own filter.
            if (dataFilter.getCriteria() == null) {
                dataFilter.setCriteria(new ArrayList<>());
            }
            dataFilter.getCriteria().add(criterion);
            // Going to the last savepoint wins over a selected id; if it is requested but no
            // latest savepoint exists, the selected id is used instead.
            if (request.isGotoLastSavepoint() && lastSavePoint != null) {
                lastSpPageIndex = calculatePageIndex(lastSavePoint.getId(), dataFilter);
            } else if (request.getSelectedPointId() != null) {
                selectedSpPageIndex = calculatePageIndex(request.getSelectedPointId(), dataFilter);
            }
            // The page is read only after calculatePageIndex, because that call may have moved the
            // filter's start.
            ListResult<Savepoint> spList = gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, dataFilter));
            savepoints = spList.getList();
            totalCount = spList.getTotalCount();
            isAccessible = bo.isAccessible();
            // Only backup objects can be self-backups; the VM branch leaves this false.
            isSelfBackup = bo.getSourceType() == BackupObject.SOURCE_TYPE.SELF_BACKUP;
            hasRootDisk = bo.supportsRootDisk();
        } else if (InventoryTypeService.isVm(vid)) {
            // VMs have no repository here, so dependency, immutability and storage-type values
            // keep their defaults.
            VirtualMachine vm = InventoryUtils.getExisting(gr, vid);
            // The same resolved column is used for the latest-savepoint lookup and for the filter
            // criterion, so both select savepoints of the same VM.
            String columnName = savepointDao.resolveSavepointColumnName(vid, vidInfo.getOne());
            lastSavePoint = savepointDao.getLatestAvailableSavepointOfVmByStates(vidInfo.getTwo(), columnName,
                    CollectionUtils.arl(Savepoint.CHECK_STATE.NEUTRAL, Savepoint.CHECK_STATE.VERIFIED));
            DataFilterCriterion criterion = DataFilterCriterion.create(columnName, DataFilterCriterion.TYPE.EQ)
                    .setValue(String.valueOf(vidInfo.getTwo()));
            if (dataFilter.getCriteria() == null) {
                dataFilter.setCriteria(new ArrayList<>());
            }
            dataFilter.getCriteria().add(criterion);
            if (request.isGotoLastSavepoint() && lastSavePoint != null) {
                lastSpPageIndex = calculatePageIndex(lastSavePoint.getId(), dataFilter);
            } else if (request.getSelectedPointId() != null) {
                selectedSpPageIndex = calculatePageIndex(request.getSelectedPointId(), dataFilter);
            }
            ListResult<Savepoint> spList = gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, dataFilter));
            savepoints = spList.getList();
            totalCount = spList.getTotalCount();
            isAccessible = vm.isAccessible();
            hasRootDisk = vm.supportsRootDisk();
        } else {
            throw new FeatureNotSupportedException("unsupported savepoint parent type: " + vidInfo.getOne());
        }

        List<SavepointDto> dtos = new ArrayList<>(savepoints.size());
        // The latest DTO gets only the base conversion, without the lock, corruption or encryption
        // fields added to page items.
        SavepointDto lastSavePointDto = lastSavePoint == null ? null :
                jobDtoConversionService.create(lastSavePoint, isAccessible, now, repositoryDataStorageType);

        int size = savepoints.size();
        // Corruption state is collected from the fetched page's savepoints only.
        CollectFullSavepointsCorruptionStateResponse stateInfo =
                savepointService.collectFullSavepointsCorruptionState(savepoints);
        Savepoint lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
        Savepoint lastCorruptedSp = stateInfo.getLastCorruptedSp();
        int totalUncorruptedSpCount = stateInfo.getHealthy();
        int totalCorruptedSpCount = stateInfo.getCorrupted();

        // Walks the page from the last index down to 0; index 0 is the newest savepoint.
        for (int i = size - 1; i >= 0; i--) {
            Savepoint sp = savepoints.get(i);
            SavepointDto savepointDto = jobDtoConversionService.create(sp, isAccessible, now, repositoryDataStorageType);
            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            // savepoint has a dependent one when the newer neighbour (index i - 1) is an incremental
            // that is not pending removal
            Savepoint newerSavepoint = i > 0 ? savepoints.get(i - 1) : null;
            boolean hasDependentSp = shouldCheckDependentSp && newerSavepoint != null && newerSavepoint.getType()
                    .equals(Savepoint.TYPE.INCREMENTAL) && !newerSavepoint.isPendingRemoval();

            // determine if savepoint is last corrupted remaining or last uncorrupted remaining in chain
            boolean isLastCorruptedRemaining = false;
            boolean isLastUncorruptedRemaining = false;
            // Only FULL savepoints are flagged. With counts healthy 1 and corrupted 2, only the
            // full savepoint whose id matches lastUncorruptedSp becomes last-uncorrupted. With
            // healthy 0 and corrupted 1, the one matching lastCorruptedSp becomes last-corrupted.
            // With healthy 0 and corrupted 2, neither flag is set.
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
                // Encryption is looked up from the self-backup service only for self-backup
                // objects; for other parents the value from the base conversion is left as is.
                boolean encrypted = selfBackupService.isEncrypted(sp);
                savepointDto.setEncrypted(encrypted);
            }

            // The per-savepoint root disk flag is copied only when the parent supports root disks.
            if (hasRootDisk) {
                savepointDto.setHasRootDisk(sp.hasRootDisk());
            }

            boolean isImmutableSavepoint = false;
            boolean hasImmutableExpired = false;
            DateTime immutableExpired = null;
            if (shouldCheckImmutableSavepoint) {
                // A non-null expiry date is what marks the savepoint immutable; whether it has
                // expired is asked separately, against the same repository time.
                immutableExpired = savepointService.getImmutableExpiredDate(sp, repositoryTime);
                isImmutableSavepoint = immutableExpired != null;
                hasImmutableExpired = savepointService.isImmutableExpired(sp, repositoryTime);
            }

            // Encryption and password state are fetched for each savepoint whatever the parent
            // type.
            CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();

            // setLatest(i == 0) marks the first item of the current page, whatever page the filter
            // points at.
            savepointDto
                    .setLatest(i == 0)
                    .setLastCorruptedRemaining(isLastCorruptedRemaining)
                    .setLastUncorruptedRemaining(isLastUncorruptedRemaining)
                    .setHasDependentSp(hasDependentSp)
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                    .setBelongIncrementalWithFullRepo(belongIncrementalWithFullRepo)
                    .setRepositoryDataStorageType(repositoryDataStorageType)
                    .setImmutableExpired(immutableExpired)
                    .setImmutableSavepoint(isImmutableSavepoint)
                    .setHasImmutableExpired(hasImmutableExpired)
                    .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class,spEncryptionState.getOne()))
                    .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                    .setCanProvidePassword(encryptionStateResponse.canProvidePassword());
            dtos.add(savepointDto);
        }
        // The loop appended items from the end of the page backwards, so reversing restores page
        // order: page A, B, C is built as C, B, A and returned as A, B, C.
        if (!dtos.isEmpty()) {
            Collections.reverse(dtos);
        }
        // totalCount comes from the list result and covers all matching savepoints, not just this
        // page.
        return new GetSavepointListResponse(dtos, totalCount, lastSavePointDto, lastSpPageIndex, selectedSpPageIndex);
    }
    /**
     * Must run after the parent criterion is added, so the DAO ranks the savepoint within the same
     * filtered set that getList will read.
     */
    private Integer calculatePageIndex(Long spId, DataFilter dataFilter) throws NoSuchFieldException {
        Integer pageIndex = savepointDao.getSavePointPageIndex(spId, FilterUtils.convertCriteria(SavepointFilter.class, dataFilter));
        if (pageIndex != null) {
            // The page index is zero-based: with a count of 20 and page index 3 the start becomes
            // 60. When the savepoint is not found, the start is left unchanged.
            dataFilter.setStart(dataFilter.getCount() * pageIndex);
        }
        return pageIndex;
    }

}
