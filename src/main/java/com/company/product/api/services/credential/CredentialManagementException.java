/*
 * Checked exception built from a message, or from a cause whose toString then serves as the
 * message.
 */
package com.company.product.api.services.credential;

/**
 * Checked exception that the CredentialManagement calls throw; a failure's cause is kept.
 */
public class CredentialManagementException extends Exception {

    public CredentialManagementException(String message) {
        super(message);
    }

    public CredentialManagementException(Throwable cause) {
        super(cause);
    }
}
