/*
 * Extending Exception makes it checked, so each RegistrationManagement caller must handle or
 * declare it.
 */
package com.company.product.api.services.registration;

/**
 * Checked exception that the RegistrationManagement calls throw; a failure's cause is kept.
 */
public class RegistrationManagementException extends Exception {

    public RegistrationManagementException(String message) {
        super(message);
    }

    public RegistrationManagementException(Throwable cause) {
        super(cause);
    }
}
