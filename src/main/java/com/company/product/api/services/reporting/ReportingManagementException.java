/*
 * Built from a message or around a cause. With only a cause, the message becomes the cause's
 * toString.
 */
package com.company.product.api.services.reporting;

/**
 * Checked exception that the ReportingManagement calls throw; a failure's cause is kept.
 */
public class ReportingManagementException extends Exception {

    public ReportingManagementException(String message) {
        super(message);
    }

    public ReportingManagementException(Throwable cause) {
        super(cause);
    }
}
