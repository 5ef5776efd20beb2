/*
 * Single checked failure type for the support calls, built from a message or around a cause.
 */
package com.company.product.api.services.support;

/**
 * Checked exception that the SupportManagement calls throw; a failure's cause is kept.
 */
public class SupportManagementException extends Exception {

    public SupportManagementException(String message) {
        super(message);
    }

    /**
     * Its message is then taken from the cause.
     */
    public SupportManagementException(Throwable cause) {
        super(cause);
    }
}
