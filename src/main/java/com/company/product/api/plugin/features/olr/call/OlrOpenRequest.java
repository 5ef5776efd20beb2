/*
 * Opens a session, carrying only the backup encryption info beyond the fields of Request. toString
 * includes Request's fields through callSuper, and the no-argument constructor leaves the info
 * null until setBackupEncryptionInfo is called.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Opens an application item recovery session on a savepoint.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class OlrOpenRequest extends Request {

    private BackupEncryptionInfo backupEncryptionInfo;

    public OlrOpenRequest(BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = backupEncryptionInfo;
    }
}
