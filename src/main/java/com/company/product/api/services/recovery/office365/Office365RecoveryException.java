/*
 * Built from a message alone or around a cause. With only a cause, Throwable takes the message
 * from the cause's toString.
 */
package com.company.product.api.services.recovery.office365;

/**
 * Checked exception that the Office365RecoveryManagement calls throw; a failure's cause is kept.
 */
public class Office365RecoveryException extends Exception {

    public Office365RecoveryException(String message) {
        super(message);
    }

    public Office365RecoveryException(Throwable cause) {
        super(cause);
    }
}
