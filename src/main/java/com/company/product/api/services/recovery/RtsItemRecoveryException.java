/*
 * Checked exception shared by two recovery interfaces, built from a message or a wrapped cause.
 */
package com.company.product.api.services.recovery;

/**
 * Checked exception that the RtsItemRecoveryManagement and DiskMountRecoveryManagement calls throw; a failure's cause is kept.
 */
public class RtsItemRecoveryException extends Exception {

    public RtsItemRecoveryException(String message) {
        super(message);
    }

    /**
     * Passing only a cause sets the message to the cause's toString(); a null cause leaves it
     * null.
     */
    public RtsItemRecoveryException(Throwable cause) {
        super(cause);
    }
}
