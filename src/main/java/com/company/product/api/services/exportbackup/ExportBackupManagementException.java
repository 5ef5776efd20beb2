/*
 * Checked exception for the export calls. One constructor keeps a message; the other wraps a
 * cause, and Java then uses the cause's toString as the message.
 */
package com.company.product.api.services.exportbackup;

/**
 * Checked exception that the ExportBackupManagement calls throw; a failure's cause is kept.
 */
public class ExportBackupManagementException extends Exception {

    public ExportBackupManagementException(String message) {
        super(message);
    }

    public ExportBackupManagementException(Throwable cause) {
        super(cause);
    }
}
