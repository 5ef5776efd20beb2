/*
 * Checked exception with two constructors: one keeps a message, the other wraps a cause, and then
 * cause.toString() supplies the message.
 */
package com.company.product.api.services.inventory;

/**
 * Checked exception that the InventoryManagement calls throw; a failure's cause is kept.
 */
public class InventoryManagementException extends Exception {

    public InventoryManagementException(String message) {
        super(message);
    }

    public InventoryManagementException(Throwable cause) {
        super(cause);
    }
}
