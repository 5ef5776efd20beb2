/*
 * Checked exception for the external database calls, built either from a message or from a wrapped
 * cause, whose toString then becomes the message.
 */
package com.company.product.api.services.externaldatabase;

/**
 * Checked exception that the ExternalDatabaseManagement calls throw; a failure's cause is kept.
 */
public class ExternalDatabaseManagementException extends Exception {

    public ExternalDatabaseManagementException(String message) {
        super(message);
    }

    public ExternalDatabaseManagementException(Throwable cause) {
        super(cause);
    }
}
