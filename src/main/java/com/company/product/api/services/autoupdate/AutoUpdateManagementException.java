/*
 * Has one constructor that takes a message and one that wraps a cause; the Throwable constructor
 * then uses the cause's toString as the message.
 */
package com.company.product.api.services.autoupdate;

/**
 * Checked exception that the AutoUpdateManagement calls throw; a failure's cause is kept.
 */
public class AutoUpdateManagementException extends Exception {

    public AutoUpdateManagementException(String message) {
        super(message);
    }

    public AutoUpdateManagementException(Throwable cause) {
        super(cause);
    }
}
