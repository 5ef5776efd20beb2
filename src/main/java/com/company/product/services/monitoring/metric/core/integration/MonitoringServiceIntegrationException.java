/*
 * Failure type of the per-hypervisor integrations. MonitoringService catches it along with any
 * other Throwable and passes it on as the cause of a MonitoringServiceException.
 */
package com.company.product.services.monitoring.metric.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by a hypervisor's monitoring integration.
 */
public class MonitoringServiceIntegrationException extends GenericServiceException {

    public MonitoringServiceIntegrationException() {
        super();
    }

    public MonitoringServiceIntegrationException(String message) {
        super(message);
    }

    public MonitoringServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
