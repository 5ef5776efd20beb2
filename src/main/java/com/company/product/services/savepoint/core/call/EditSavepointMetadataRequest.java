/*
 * Chainable builder for editing an existing savepoint's metadata. It holds the savepoint, a string
 * with its metadata before the edit, and optional new values for job, expiry, copy, retention,
 * protection, encryption and migration. The savepoint constructor seeds the expiry and protection
 * fields from the savepoint, so a caller only overrides what changes.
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
public class EditSavepointMetadataRequest {

    private Identifiable sourceObject;

    private Savepoint savepoint;

    private String originalSavepointMetadata;

    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private Long extendedExpiredDate;
    private DateTime copied;
    private Boolean useJobRetention;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String migratedByFederatedRepositoryUuid;

    /**
     * Reads the expiration date and protected policy from the savepoint before storing it, so a
     * null savepoint throws NullPointerException.
     */
    public EditSavepointMetadataRequest(Savepoint savepoint) {
        setExpired(savepoint.getExpirationDate());
        setProtectedPolicy(savepoint.getProtectedPolicy());
        this.savepoint = savepoint;
    }

    /**
     * Leaves every field null, including the savepoint.
     */
    public EditSavepointMetadataRequest() {
    }

    /**
     * Always stores a fresh copy with the hash cleared. Unlike the create request, it does not
     * check whether encryption is in use and keeps the encrypted-source flag.
     */
    public EditSavepointMetadataRequest setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = new BackupEncryptionInfo(backupEncryptionInfo).setHash(null);
        return this;
    }
}
