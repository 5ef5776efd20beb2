/*
 * Lists the operations a plugin's repository implementation offers. Most methods take either a
 * PluginBackupRepository or a request object that wraps one, with progress and stop hooks. They
 * report failure through a response carrying a REPOSITORY_CALL_ERROR rather than by throwing. The
 * recovery-session factories instead throw GenericException. The query-style calls return
 * RepositoryQueryResponse with sizes and state, and the rest return a plain RepositoryResponse.
 */
package com.company.product.api.plugin.features.repository;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;

/**
 * Repository feature of a plugin: creates, opens and maintains backup repositories, reads and
 * destroys the backups in them, and opens the recovery sessions that read a savepoint.
 */
public interface RepositoryService {

    /**
     * Returns the new repository's identity and stats, or a response built from an error.
     */
    RepositoryQueryResponse create(PluginBackupRepository br);

    /**
     * Opens a repository already known to the product and reports its current state.
     */
    RepositoryQueryResponse open(PluginBackupRepository br);

    /**
     * Attaches an existing repository; its UUID must be the one stored in the repository.
     */
    RepositoryQueryResponse attach(PluginBackupRepository br);

    /**
     * Returns only success or an error, with no stats.
     */
    RepositoryResponse detach(PluginBackupRepository br);

    /**
     * Reads sizes, ratios and state without changing the repository.
     */
    RepositoryQueryResponse getBasicStats(PluginBackupRepository br);

    /**
     * Destroys the whole repository, unlike destroyBackup, which removes one backup object.
     */
    RepositoryResponse destroy(PluginBackupRepository br);

    /**
     * The source type selects which kind of backup object the UUID refers to.
     */
    RepositoryResponse destroyBackup(PluginBackupRepository br, String backupUuid, AbstractPluginBackupObject.SOURCE_TYPE type);

    /**
     * The request names the backup object and the savepoints to remove; the type plays the same
     * role as in destroyBackup.
     */
    RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest request, AbstractPluginBackupObject.SOURCE_TYPE type);

    /**
     * This and the following factories open a session over a savepoint for one kind of restore. On
     * failure they throw rather than return an error.
     */
    FlrSession createSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    OlrSession createOffice365Session(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    FileLevelFlrSession createFileLevelFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    /**
     * The request's subclass tells whether a repository-wide run starts or resumes. Check states
     * go to its maintenance listener.
     */
    RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request);

    /**
     * Same flow as startMaintenance, limited to the backup object named in the request.
     */
    RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request);

    /**
     * The flag is passed through to the implementation. The response can also report whether any
     * savepoint is immutable.
     */
    GetBackupObjectsResponse getBackupObjects(PluginBackupRepository br, boolean disableRpFootprint);

    /**
     * Returns a response holding one backup object, or one built from an error.
     */
    GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableRpFootprint);

    /**
     * Stores the file named in the request as a new self-backup recovery point.
     */
    RepositoryResponse createSelfBackup(CreateSelfBackupRequest request);

    /**
     * Writes the chosen recovery point to the request's target file.
     */
    RepositoryResponse getSelfBackup(GetSelfBackupRequest request);

    /**
     * Locks a savepoint object according to the request.
     */
    RepositoryResponse lockSavepointObject(SetObjectLockRequest request);

    /**
     * Repairs the repository described by the request.
     */
    RepositoryResponse repairRepository(RepositoryRepairRequest request);

    /**
     * Runs the space-reclaim repair described by the request.
     */
    RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request);

    /**
     * Reverts the repository's metadata for the given repository.
     */
    RepositoryResponse revertRepositoryMetadata(PluginBackupRepository br);

    /**
     * Removes the metadata backup that RepositoryQueryResponse reports through hasMetadataBackup.
     */
    RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository br);

    /**
     * Frees the savepoint named in the request.
     */
    RepositoryResponse releaseBackup(ReleaseBackupRequest request);

    /**
     * Updates savepoint metadata as described by the request.
     */
    RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request);
}
