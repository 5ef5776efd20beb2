/*
 * Being checked, it must be caught or declared wherever the report calls are made.
 */
package com.company.product.api.services.monitoring.report;

/**
 * Checked exception that the MonitoringReportManagement calls throw; a failure's cause is kept.
 */
public class MonitoringReportManagementException extends Exception {

    public MonitoringReportManagementException(String message) {
        super(message);
    }

    /**
     * Throwable sets the message to cause.toString().
     */
    public MonitoringReportManagementException(Throwable cause) {
        super(cause);
    }
}
