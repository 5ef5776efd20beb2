/*
 * Wraps a licensing failure in a checked exception, either from a message or from a cause.
 */
package com.company.product.api.services.licensing;

/**
 * Checked exception that the LicensingManagement calls throw; a failure's cause is kept.
 */
public class LicensingManagementException extends Exception {

    public LicensingManagementException(String message) {
        super(message);
    }

    public LicensingManagementException(Throwable cause) {
        super(cause);
    }
}
