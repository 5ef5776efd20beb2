/*
 * Parameters for opening a VM file-level session, built with the six-argument constructor or with
 * the no-argument one plus chainable setters. The generated toString includes the parent's fields.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Opens a file-level recovery session: mounts the savepoint's disks and, when asked, scans them
 * for the target application's databases. The drive UUIDs name the original disks of the backed-up
 * machine.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class FlrOpenRequest extends Request {

    /**
     * Boxed, so it can be null as well as true or false; unboxing a null value throws
     * NullPointerException.
     */
    private Boolean appScan;
    private FlrConstants.APP_TYPE targetApplicationType;
    /**
     * A primitive int, so the no-argument constructor leaves it at 0.
     */
    private int operationTimeoutSeconds;
    private ItemProgressListener progressListener;
    private List<String> originalDriveUuids;
    /**
     * The same type ExportSource uses to carry a backup's encryption.
     */
    private BackupEncryptionInfo backupEncryptionInfo;

    public FlrOpenRequest(Boolean appScan, FlrConstants.APP_TYPE targetApplicationType, int operationTimeoutSeconds,
            ItemProgressListener progressListener, List<String> originalDriveUuids,
            BackupEncryptionInfo backupEncryptionInfo) {
        this.appScan = appScan;
        this.targetApplicationType = targetApplicationType;
        this.operationTimeoutSeconds = operationTimeoutSeconds;
        this.progressListener = progressListener;
        this.originalDriveUuids = originalDriveUuids;
        this.backupEncryptionInfo = backupEncryptionInfo;
    }
}
