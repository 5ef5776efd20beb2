package com.company.product.api.services.recovery;

/**
 * Checked exception that the ItemRecoveryManagement calls throw; a failure's cause is kept.
 */
public class ItemRecoveryManagementException extends Exception {

    /**
     * Checked exception made from either a message or a wrapped cause.
     */
    public ItemRecoveryManagementException(String message) {
        super(message);
    }

    /**
     * When only a cause is given, the message is the cause's toString(), or null if the cause is
     * null.
     */
    public ItemRecoveryManagementException(Throwable cause) {
        super(cause);
    }
}
