/*
 * Holds the step choices of a new repository maintenance, on top of the repository, listeners and
 * stop check kept by the maintenance base request.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Starts a repository maintenance: checking and repairing, consolidating to reclaim space, and
 * verifying backups, as chosen.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class RepositoryStartMaintenanceRequest extends RepositoryMaintenanceRequest {

    /**
     * The three step flags are primitives and start false, and the constructor does not take them.
     * Callers switch steps on with the chained setters after construction, for example new
     * RepositoryStartMaintenanceRequest(...).setCheckAndRepair(true).setVerify(true), which leaves
     * consolidate false.
     */
    private boolean checkAndRepair;
    private boolean consolidate;
    private boolean verify;

    public RepositoryStartMaintenanceRequest(PluginBackupRepository backupRepository, MaintenanceListener maintenanceListener,
            ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(backupRepository, maintenanceListener, progressListener, stopCheckCallback);
    }
}
