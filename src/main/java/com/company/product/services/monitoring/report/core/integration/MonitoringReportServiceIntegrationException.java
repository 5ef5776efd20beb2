/*
 * Exception type for failures inside a hypervisor's monitoring report integration, separate from
 * the service's own exception type; every constructor only delegates to GenericServiceException.
 */
package com.company.product.services.monitoring.report.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by a hypervisor's monitoring report integration.
 */
public class MonitoringReportServiceIntegrationException extends GenericServiceException {

    public MonitoringReportServiceIntegrationException() {
        super();
    }

    public MonitoringReportServiceIntegrationException(String message) {
        super(message);
    }

    public MonitoringReportServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringReportServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
