/*
 * Pairs a GenericException with a failure reason chosen by the thrower, so handlers can switch on
 * getReason() instead of parsing messages. Either constructor sets the reason once, and it never
 * changes afterwards.
 */
package com.company.product.api.plugin.features.exportbackup;

import com.company.product.api.plugin.misc.GenericException;

/**
 * Failure of a backup export, with its reason.
 */
public class ExportBackupException extends GenericException {

    /**
     * A fixed serial version keeps serialized instances compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Failure categories covering the backup object, the repository, data transfer, the disk
     * target, the proxy host and the target object.
     */
    public enum ExportBackupFailureReason {
        TRANSPORTER_BACKUP_OBJECT_MISSING,
        TRANSPORTER_BACKUP_OBJECT_RP_MISSING,
        TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS,
        TRANSPORTER_BACKUP_REPOSITORY_IO,
        TRANSPORTER_BACKUP_REPOSITORY_NETWORK,
        TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE,
        TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING,
        TRANSPORTER_BACKUP_REPOSITORY_PERM,
        TRANSPORTER_DATA_TRANSFER_ERROR,
        TRANSPORTER_DISK_TARGET_GENERIC,
        TRANSPORTER_DISK_TARGET_IS_FULL,
        TRANSPORTER_LINUX_GENERIC_ERROR,
        TRANSPORTER_PROXY_HOST_CONNECTION,
        TRANSPORTER_TARGET_ALREADY_EXIST,
        TRANSPORTER_TARGET_OBJECT_WRONG_MODE
    }

    /**
     * Final and assigned in every constructor; it holds null if the caller passed null.
     */
    private final ExportBackupFailureReason reason;

    public ExportBackupException(String message, ExportBackupFailureReason reason) {
        super(message);
        this.reason = reason;
    }

    public ExportBackupException(Throwable cause, ExportBackupFailureReason reason) {
        super(cause);
        this.reason = reason;
    }

    public ExportBackupFailureReason getReason() {
        return reason;
    }
}
