/*
 * Base for savepoint processing integrations. It supplies removal of backup object savepoints
 * through BackupService and a check on whether a migration-pending savepoint matches a federated
 * repository. It also answers true for using the latest savepoint name as the backup object name.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSavepointProcessingIntegration implements SavepointProcessingIntegration {
    @Autowired
    private BackupService backupService;

    @Autowired
    private GenericResolver gr;
    /**
     * Builds one RemoveSavepointsRequest from the action, backup object and savepoints and returns
     * the UUIDs that BackupService reports as removed; any Throwable is wrapped, so callers only
     * have to handle SavepointProcessingIntegrationException.
     */
    protected Collection<String> removeBackupObjectSavepoints(BackupObject backupObject, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            RemoveSavepointsRequest request = new RemoveSavepointsRequest(removeAction).setBo(backupObject).setSpList(savepoints);
            RemoveSavepointsResponse response = backupService.removeBackupObjectSavepoints(request);
            return response.getRemovedUuids();
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        return true;
    }


    /**
     * Used to check if the migration-pending savepoint can still be processed.
     * To process the migration-pending savepoint federated repository must
     * contain a settings with the same UUID as migration-pending metadata wants.
     */
    protected boolean isMigratingPendingSavepoint(String migrationPendingUuid, String storageVid) {
        // A null or empty UUID, or a null storage vid, never matches.
        if (migrationPendingUuid == null || migrationPendingUuid.isEmpty() || storageVid == null) {
            return false;
        }
        Identifiable storage = InventoryUtils.get(gr, storageVid);
        // The storage resolved from the vid must be a BackupRepository flagged federated; any
        // other storage type returns false even when UUIDs would match.
        if (storage instanceof BackupRepository && ((BackupRepository) storage).isFederatedRepository()) {
            return migrationPendingUuid.equals(((BackupRepository) storage).getUuid());
        }
        return false;
    }
}
