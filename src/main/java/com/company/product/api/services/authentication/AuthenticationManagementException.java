/*
 * Has one constructor that takes a message and one that wraps a cause; the Throwable constructor
 * then uses the cause's toString as the message.
 */
package com.company.product.api.services.authentication;

/**
 * Checked exception that the AuthenticationManagement calls throw; a failure's cause is kept.
 */
public class AuthenticationManagementException extends Exception {

    public AuthenticationManagementException(String message) {
        super(message);
    }

    public AuthenticationManagementException(Throwable cause) {
        super(cause);
    }
}
