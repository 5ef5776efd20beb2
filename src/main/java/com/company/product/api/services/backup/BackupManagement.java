/*
 * Declares the repository, backup object and savepoint calls. Lists are paged through ListRequest
 * and ListResponse, and single items are fetched by numeric id. Several operations have a check
 * method beside them: canStart, canStartMultiple and canStartBackupObjectVerification return an
 * OperationCheckResponseDto, canRemoveBackupObject and canRemoveBackupObjectSavepoint return a
 * CheckBackupObjectResponseDto, and the operations themselves return void. open, create, update
 * and createFederatedRepository each take a full BackupRepositoryDto and return a Long. Every
 * method declares the checked BackupManagementException.
 */
package com.company.product.api.services.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.CheckBackupObjectResponseDto;
import com.company.product.api.services.backup.dto.CollectBackupObjectRemoveListRequestDto;
import com.company.product.api.services.backup.dto.CollectRemoveListResponseDto;
import com.company.product.api.services.backup.dto.CollectRepoMaintenanceInfoRequestDto;
import com.company.product.api.services.backup.dto.CollectSavepointRemoveListRequestDto;
import com.company.product.api.services.backup.dto.ProvidePasswordRequestDto;
import com.company.product.api.services.backup.dto.RemoveBackupObjectSavepointsRequestDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavePointRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remoting API of the BackupManagement action; BackupFacade implements it.
 */
public interface BackupManagement {

    ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException;

    BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException;

    void updateLastViewed(Long id) throws BackupManagementException;

    ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException;

    BackupObjectDto getBackupObject(Long id) throws BackupManagementException;

    /**
     * Checks one repository for the given operation; canStartMultiple makes the same check for an
     * array of ids.
     */
    OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException;

    OperationCheckResponseDto canStartMultiple(Long[] idList, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException;

    /**
     * destroy is a boxed Boolean, so null is a possible argument distinct from false.
     */
    void remove(Long id, Boolean destroy) throws BackupManagementException;

    void detach(Long id) throws BackupManagementException;

    void attach(Long id) throws BackupManagementException;

    /**
     * The request object carries what starts maintenance, while stopping needs only the id.
     */
    void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException;

    void stopMaintenance(Long id) throws BackupManagementException;

    OperationCheckResponseDto canStartBackupObjectVerification(Long id) throws BackupManagementException;

    void startBackupObjectVerification(Long id) throws BackupManagementException;

    void stopBackupObjectVerification(Long id) throws BackupManagementException;

    Long open(BackupRepositoryDto instance) throws BackupManagementException;

    Long create(BackupRepositoryDto instance) throws BackupManagementException;

    Long update(BackupRepositoryDto instance) throws BackupManagementException;

    void repair(RepairRepositoryRequestDto request) throws BackupManagementException;

    void rollback(Long id) throws BackupManagementException;

    void refresh(Long id) throws BackupManagementException;

    void refreshAll() throws BackupManagementException;

    CheckBackupObjectResponseDto canRemoveBackupObject(Long id) throws BackupManagementException;

    void removeBackupObject(Long id) throws BackupManagementException;

    /**
     * Bulk form of removeBackupObject, taking an array of ids.
     */
    void removeBackupObjects(Long[] idList) throws BackupManagementException;

    /**
     * Takes two ids: id for the backup object and spId for the savepoint.
     */
    CheckBackupObjectResponseDto canRemoveBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException;

    void removeBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException;

    void updateSavepointInfo(UpdateSavePointRequestDto request) throws BackupManagementException;

    void removeBackupObjectSavepoints(RemoveBackupObjectSavepointsRequestDto request) throws BackupManagementException;

    /**
     * Both collect methods return a CollectRemoveListResponseDto; one starts from backup objects,
     * the other from savepoints.
     */
    CollectRemoveListResponseDto collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequestDto request) throws BackupManagementException;

    CollectRemoveListResponseDto collectSavepointRemoveList(CollectSavepointRemoveListRequestDto request) throws BackupManagementException;

    RepositoryMaintenanceInfoDto collectRepoMaintenanceInfo(CollectRepoMaintenanceInfoRequestDto request) throws BackupManagementException;

    void repairSpaceReclaim(RepairSpaceReclaimRequestDto request) throws BackupManagementException;

    /**
     * listSavepoints is paged through ListRequest; getSavepoints returns a plain list for one
     * backup object, addressed by its string vid rather than a numeric id.
     */
    ListResponse<SavepointDto> listSavepoints(ListRequest request) throws BackupManagementException;

    List<SavepointDto> getSavepoints(String boVid) throws BackupManagementException;

    /**
     * Returns the same List of SavepointDto as getSavepoints.
     */
    List<SavepointDto> providePasswordEncryptedSavepoint(ProvidePasswordRequestDto request) throws BackupManagementException;

    /**
     * Keyed by repository vid strings instead of the Long ids most calls take; the result has the
     * same type as canStart's.
     */
    OperationCheckResponseDto getAffectedJobs(List<String> repositoryVidList) throws BackupManagementException;

    Long createFederatedRepository(BackupRepositoryDto instance) throws BackupManagementException;

    /**
     * locked sets or clears the lock on one member; migrateFederatedRepositoryMember takes the
     * member id and a backup object id.
     */
    void lockFederatedRepositoryMember(Long id, boolean locked) throws BackupManagementException;

    void migrateFederatedRepositoryMember(Long id, Long backupObjectId) throws BackupManagementException;
}
