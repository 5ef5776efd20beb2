/*
 * Checked, so callers must catch or declare it.
 */
package com.company.product.api.hypervisors.physical.bmr;

/**
 * Checked exception that the BmrManagement calls throw; a failure's cause is kept.
 */
public class BmrManagementException extends Exception {

    public BmrManagementException(String message) {
        super(message);
    }

    /**
     * Throwable fills the message from cause.toString(), so an IOException cause with message
     * "disk" gives "java.io.IOException: disk".
     */
    public BmrManagementException(Throwable cause) {
        super(cause);
    }
}
