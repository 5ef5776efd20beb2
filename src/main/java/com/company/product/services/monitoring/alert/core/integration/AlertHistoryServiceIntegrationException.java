/*
 * Failure of an alert history integration. AlertHistoryService also throws it, wrapping a
 * FeatureNotSupportedException, for a type without an integration, and it alerts and rethrows it
 * unchanged.
 */
package com.company.product.services.monitoring.alert.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by a hypervisor's alert history integration.
 */
public class AlertHistoryServiceIntegrationException extends GenericServiceException {

    /**
     * Each constructor forwards to GenericServiceException.
     */
    public AlertHistoryServiceIntegrationException() {
        super();
    }

    public AlertHistoryServiceIntegrationException(String message) {
        super(message);
    }

    public AlertHistoryServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlertHistoryServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
