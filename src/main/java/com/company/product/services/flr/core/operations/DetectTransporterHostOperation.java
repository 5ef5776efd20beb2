/*
 * Resolves the transporter host that serves a savepoint's backup. The savepoint is loaded by id
 * and its backup object is found; the repository that actually holds that backup for this
 * savepoint supplies the host. The result is null when there is no backup object, and any failure
 * is wrapped in ItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DetectTransporterHostOperation {
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    public TransporterHost run(Long savepointId) throws ItemRecoveryServiceException {
        try {
            Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
            if (backupObject == null) {
                return null;
            }

            // The repository is chosen from both the backup object and the savepoint, not from the
            // backup object alone.
            BackupRepository backupRepository = backupRepositoryService.getActualBackupRepository(backupObject, savepoint);

            // The host passes through gr.reattach before it is handed to the caller.
            return gr.reattach(backupRepository.getTransporterHost());
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
