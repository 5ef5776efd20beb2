/*
 * Extends the repository call response with the plugin backup object from an uploaded self backup,
 * which is set separately after construction.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

public class UploadSelfBackupResponse extends RepositoryCallResponse {

    /**
     * Starts null, and the inherited equals and hashCode ignore it.
     */
    private AbstractPluginBackupObject backupObject;

    public UploadSelfBackupResponse(REPOSITORY_RESULT result, boolean canRetry) {
        super(result, canRetry);
    }

    public AbstractPluginBackupObject getBackupObject() {
        return backupObject;
    }

    /**
     * Returns void, so unlike the inherited setters it cannot be chained.
     */
    public void setBackupObject(AbstractPluginBackupObject backupObject) {
        this.backupObject = backupObject;
    }
}
