/*
 * Checked failure type of the tape backup reads, made from a message or by wrapping a cause.
 */
package com.company.product.api.services.tape.backup;

/**
 * Checked exception that the TapeBackupManagement calls throw; a failure's cause is kept.
 */
public class TapeBackupManagementException extends Exception {

    public TapeBackupManagementException(String message) {
        super(message);
    }

    /**
     * The message then comes from the cause's toString.
     */
    public TapeBackupManagementException(Throwable cause) {
        super(cause);
    }
}
