/*
 * Request object for VirtualMountSession's prepare, mount and open. It extends the item-restore
 * Request with a progress listener, a request id, encryption info and a choice of disks. There are
 * three constructors: a database search without drive uuids, the same search limited to the
 * original drive uuids, and a plain mount of selected disks.
 */
package com.company.product.api.plugin.features.virtualmount.call;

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
 * Prepares, mounts or opens the disks of a savepoint on a recovery target. Mounting takes the
 * disks chosen by the user; opening may also search the disks for the target application's
 * databases.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class VirtualMountOpenRequest extends Request {

    /**
     * When true, the call also looks for databases of targetApplicationType; primitive, so it is
     * false unless a constructor or the setter sets it.
     */
    private boolean searchDatabase;
    private FlrConstants.APP_TYPE targetApplicationType;
    /**
     * Receives the number of items found so far and a percent while the call runs.
     */
    private ItemProgressListener progressListener;
    private String requestId;
    /**
     * Null unless the second constructor or the setter fills it.
     */
    private List<String> originalDriveUuids;
    /**
     * Null unless the third constructor or the setter fills it.
     */
    private List<String> selectedDisks;
    /**
     * Every constructor sets this, so a caller must pass it explicitly, even when it is null.
     */
    private BackupEncryptionInfo backupEncryptionInfo;

    public VirtualMountOpenRequest(boolean searchDatabase, FlrConstants.APP_TYPE targetApplicationType,
            ItemProgressListener progressListener, String requestId, BackupEncryptionInfo backupEncryptionInfo) {
        this.searchDatabase = searchDatabase;
        this.targetApplicationType = targetApplicationType;
        this.progressListener = progressListener;
        this.requestId = requestId;
        this.backupEncryptionInfo = backupEncryptionInfo;
    }

    public VirtualMountOpenRequest(boolean searchDatabase, FlrConstants.APP_TYPE targetApplicationType,
            ItemProgressListener progressListener, String requestId, List<String> originalDriveUuids,
            BackupEncryptionInfo backupEncryptionInfo) {
        this.searchDatabase = searchDatabase;
        this.targetApplicationType = targetApplicationType;
        this.progressListener = progressListener;
        this.requestId = requestId;
        this.originalDriveUuids = originalDriveUuids;
        this.backupEncryptionInfo = backupEncryptionInfo;
    }

    /**
     * Leaves searchDatabase false and targetApplicationType null, so a request built here asks for
     * no database search and only names the disks to mount.
     */
    public VirtualMountOpenRequest(ItemProgressListener progressListener, String requestId, List<String> selectedDisks,
            BackupEncryptionInfo backupEncryptionInfo) {
        this.progressListener = progressListener;
        this.requestId = requestId;
        this.selectedDisks = selectedDisks;
        this.backupEncryptionInfo = backupEncryptionInfo;
    }
}
