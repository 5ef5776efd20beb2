/*
 * Has one constructor that takes a message and one that wraps a cause; the Throwable constructor
 * then uses the cause's toString as the message.
 */
package com.company.product.api.services.backup;

/**
 * Checked exception that the BackupManagement calls throw; a failure's cause is kept.
 */
public class BackupManagementException extends Exception {

    public BackupManagementException(String message) {
        super(message);
    }

    public BackupManagementException(Throwable cause) {
        super(cause);
    }
}
