/*
 * Wraps the failures of the monitoring service in one type. MonitoringService uses the
 * cause-taking form to wrap whatever it caught, including integration exceptions and unsupported
 * hypervisor types.
 */
package com.company.product.services.monitoring.metric.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the monitoring service.
 */
public class MonitoringServiceException extends GenericServiceException {

    public MonitoringServiceException() {
        super();
    }

    public MonitoringServiceException(String message) {
        super(message);
    }

    public MonitoringServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringServiceException(Throwable cause) {
        super(cause);
    }
}
