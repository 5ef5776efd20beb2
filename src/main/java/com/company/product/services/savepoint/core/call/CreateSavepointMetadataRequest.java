/*
 * Chainable builder of the metadata written for a new savepoint. It requires the source object up
 * front, and every other field is optional through Lombok setters.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Accessors(chain = true)
@Getter
@Setter
public class CreateSavepointMetadataRequest {

    private Identifiable sourceObject;
    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private DateTime copied;
    private Boolean useJobRetention;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    private BackupEncryptionInfo backupEncryptionInfo;

    public CreateSavepointMetadataRequest(Identifiable sourceObject) {
        this.sourceObject = sourceObject;
    }

    /**
     * Hand-written in place of the Lombok setter. It stores a copy only when encryption is in use,
     * and clears the hash and the encrypted-source flag on that copy. A null argument, or one with
     * encryption off, leaves any value set earlier unchanged.
     */
    public CreateSavepointMetadataRequest setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        if (backupEncryptionInfo != null && backupEncryptionInfo.isUseBackupEncryption()) {
            this.backupEncryptionInfo = new BackupEncryptionInfo(backupEncryptionInfo)
                    .setHash(null)
                    .setHasEncryptedSource(false);
        }
        return this;
    }
}
