/*
 * Being checked, it must be caught or declared by every monitoring call.
 */
package com.company.product.api.services.monitoring.metric;

/**
 * Checked exception that the MonitoringManagement calls throw; a failure's cause is kept.
 */
public class MonitoringManagementException extends Exception {

    public MonitoringManagementException(String message) {
        super(message);
    }

    /**
     * Throwable sets the message to cause.toString().
     */
    public MonitoringManagementException(Throwable cause) {
        super(cause);
    }
}
