/*
 * Checked exception of the monitoring report service that adds nothing to GenericServiceException;
 * its four constructors pass message and cause straight through.
 */
package com.company.product.services.monitoring.report.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the monitoring report service.
 */
public class MonitoringReportServiceException extends GenericServiceException {

    public MonitoringReportServiceException() {
        super();
    }

    public MonitoringReportServiceException(String message) {
        super(message);
    }

    public MonitoringReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringReportServiceException(Throwable cause) {
        super(cause);
    }
}
