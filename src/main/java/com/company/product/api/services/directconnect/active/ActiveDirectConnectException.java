/*
 * Checked exception taking either a message or a cause; with a cause, the message is the cause's
 * toString.
 */
package com.company.product.api.services.directconnect.active;

/**
 * Checked exception that the ActiveDirectConnect calls throw; a failure's cause is kept.
 */
public class ActiveDirectConnectException extends Exception {

    public ActiveDirectConnectException(String message) {
        super(message);
    }

    public ActiveDirectConnectException(Throwable cause) {
        super(cause);
    }
}
