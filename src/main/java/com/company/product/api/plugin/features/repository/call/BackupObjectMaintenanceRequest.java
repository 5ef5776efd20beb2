/*
 * Adds the target backup object and a listener for check results to the repository request. It
 * stays abstract; the concrete subclass chosen, not a field, tells whether the run starts or
 * resumes. It reuses the MaintenanceListener type declared by RepositoryMaintenanceRequest, so
 * both kinds of run report results the same way.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Starts or resumes the maintenance of one backup object of a repository.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public abstract class BackupObjectMaintenanceRequest extends AbstractRepositoryRequest {

    /**
     * Limits the run to this one backup object in the repository.
     */
    private String backupObjectUuid;
    /**
     * Receives the verified or corrupted state of each savepoint the run examines.
     */
    private MaintenanceListener maintenanceListener;

    /**
     * Passes the shared three arguments up first; the object UUID and listener come in between
     * them in the parameter list.
     */
    protected BackupObjectMaintenanceRequest(PluginBackupRepository backupRepository, String backupObjectUuid,
            MaintenanceListener maintenanceListener, ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(backupRepository, progressListener, stopCheckCallback);
        this.backupObjectUuid = backupObjectUuid;
        this.maintenanceListener = maintenanceListener;
    }
}
