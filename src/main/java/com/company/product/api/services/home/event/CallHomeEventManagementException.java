/*
 * Checked exception for the CallHomeEventManagement calls. It wraps either a message or a cause,
 * and a cause's toString becomes the message.
 */
package com.company.product.api.services.home.event;

/**
 * Checked exception that the CallHomeEventManagement calls throw; a failure's cause is kept.
 */
public class CallHomeEventManagementException extends Exception {

    public CallHomeEventManagementException(String message) {
        super(message);
    }

    public CallHomeEventManagementException(Throwable cause) {
        super(cause);
    }
}
