/*
 * Adds no fields or accessors, so only the subclass type separates a resume from a start. All four
 * arguments pass unchanged to the maintenance base request.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * Resumes a repository maintenance that was stopped, with the options it was started with.
 */
public class RepositoryResumeMaintenanceRequest extends RepositoryMaintenanceRequest {

    /**
     * Unlike the start request, this carries no check, consolidate or verify flags, so nothing
     * here can choose which steps run.
     */
    public RepositoryResumeMaintenanceRequest(PluginBackupRepository backupRepository, MaintenanceListener maintenanceListener,
            ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(backupRepository, maintenanceListener, progressListener, stopCheckCallback);
    }
}
