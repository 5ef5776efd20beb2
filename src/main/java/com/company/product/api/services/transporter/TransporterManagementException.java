/*
 * Extends Exception rather than RuntimeException, so any method that throws it must declare it and
 * its callers must handle it.
 */
package com.company.product.api.services.transporter;

/**
 * Checked exception that the TransporterManagement calls throw; a failure's cause is kept.
 */
public class TransporterManagementException extends Exception {

    public TransporterManagementException(String message) {
        super(message);
    }

    /**
     * Through Throwable, the message becomes the cause's toString, or null when the cause is null.
     */
    public TransporterManagementException(Throwable cause) {
        super(cause);
    }
}
