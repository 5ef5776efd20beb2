/*
 * Describes one object lock call: which backup and savepoint to lock, until when, and the
 * encryption needed to reach its objects. The base request gets no listener or stop check.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Makes a savepoint's objects immutable in the repository until the retention timestamp (Unix
 * seconds).
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"backupEncryptionInfo"})
@Accessors(chain = true)
public class SetObjectLockRequest extends AbstractRepositoryRequest {

    private String backupUuid;
    private String savepointUuid;
    // Counted in seconds, not milliseconds, so a millisecond value of 5000 must be passed as 5.
    private long retentionTimestamp;
    // Left out of toString, so printing the request never prints the encryption info.
    private BackupEncryptionInfo backupEncryptionInfo;

    public SetObjectLockRequest(PluginBackupRepository backupRepository, String backupUuid, String savepointUuid,
            long retentionTimestamp, BackupEncryptionInfo backupEncryptionInfo) {
        // Passes null for both the progress listener and the stop check, so this call reports no
        // progress and offers no stop check through them.
        super(backupRepository, null, null);
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;
        this.retentionTimestamp = retentionTimestamp;
        this.backupEncryptionInfo = backupEncryptionInfo;
    }
}
