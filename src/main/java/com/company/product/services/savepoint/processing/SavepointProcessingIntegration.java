/*
 * Contract for hypervisor-specific savepoint handling. It covers wrapping plugin savepoints into
 * Savepoint models, reading and editing savepoint metadata, removing savepoints and reporting
 * related backup objects and savepoints. Implementations are looked up by hypervisor type, as the
 * non-destroyed savepoint cleanup does.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collection;
import java.util.List;

public interface SavepointProcessingIntegration {

    Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) throws BackupServiceException;

    void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp);

    Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp);

    SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException;

    /**
     * Returns identifiers of removed savepoints; the abstract base returns the UUIDs reported by
     * BackupService, and the cleanup operation treats a null or empty result as nothing removed.
     */
    Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException;

    GetMetadataInfoResponse getMetadataInfo(String metadata, BackupObject.SOURCE_TYPE sourceType);

    byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType);

    /**
     * Returns the rewritten metadata as bytes; UpdateSavepointMetadataOperation obtains such bytes
     * through the savepoint service and stores them on the savepoint.
     */
    byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType);

    byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType);

    List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint);

    /**
     * Defaults to null rather than an empty list, so callers must handle null when an
     * implementation does not override it.
     */
    default List<String> getChildBackupObjectUuidsFromSavepoint(Savepoint savepoint) {
        return null;
    }

    /**
     * Also null by default; callers must treat null as unknown rather than rely on an empty list.
     */
    default List<String> getChildSavepointUuidsFromSavepoint(Savepoint savepoint) {
        return null;
    }

    /**
     * Names the savepoint field used for the given item; the default integration returns
     * backupObjectSavepointId for every item.
     */
    String getSavepointColumnName(String itemVid);

    String getStatisticsFromJson(AbstractPluginSavepoint savepoint);

    boolean useLatestSavepointNameAsBackupObjectName();

    /**
     * Defaults to true, so any source counts as supporting a savepoint protection policy unless an
     * implementation overrides this.
     */
    default boolean supportsSavepointProtectionPolicy(String sourceVid) {
        return true;
    }
}
