/*
 * Being checked, it must be caught or declared wherever the alert history calls are made.
 */
package com.company.product.api.services.monitoring.alert;

/**
 * Checked exception that the AlertHistoryManagement calls throw; a failure's cause is kept.
 */
public class AlertHistoryManagementException extends Exception {

    public AlertHistoryManagementException(String message) {
        super(message);
    }

    /**
     * Throwable sets the message to cause.toString().
     */
    public AlertHistoryManagementException(Throwable cause) {
        super(cause);
    }
}
