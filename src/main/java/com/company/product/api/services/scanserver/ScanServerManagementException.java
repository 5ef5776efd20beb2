/*
 * Besides the message and cause forms, a no-argument constructor builds one with neither a message
 * nor a cause; it is checked, so callers must handle it.
 */
package com.company.product.api.services.scanserver;

/**
 * Checked exception that the ScanServerManagement calls throw; a failure's cause is kept.
 */
public class ScanServerManagementException extends Exception {

    public ScanServerManagementException() {
        super();
    }

    public ScanServerManagementException(String message) {
        super(message);
    }

    public ScanServerManagementException(Throwable cause) {
        super(cause);
    }
}
