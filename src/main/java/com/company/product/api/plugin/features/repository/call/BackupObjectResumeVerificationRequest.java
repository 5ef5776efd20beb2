/*
 * Marks a maintenance request as a resume. Its class is the only thing that sets it apart from the
 * start variant.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * Resumes a stopped verification of one backup object.
 */
public class BackupObjectResumeVerificationRequest extends BackupObjectMaintenanceRequest {

    /**
     * Takes the same arguments in the same order as the start variant and forwards them unchanged.
     */
    public BackupObjectResumeVerificationRequest(PluginBackupRepository backupRepository, String backupObjectUuid,
            MaintenanceListener maintenanceListener, ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(backupRepository, backupObjectUuid, maintenanceListener, progressListener, stopCheckCallback);
    }
}
