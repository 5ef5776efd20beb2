/*
 * Built from a message or around a cause. With only a cause, Throwable takes the message from the
 * cause's toString.
 */
package com.company.product.api.services.selfbackup;

/**
 * Checked exception that the SelfBackupManagement calls throw; a failure's cause is kept.
 */
public class SelfBackupManagementException extends Exception {

    public SelfBackupManagementException(String message) {
        super(message);
    }

    public SelfBackupManagementException(Throwable cause) {
        super(cause);
    }
}
