/*
 * Failure inside an alert template integration; AlertTemplateService catches it along with every
 * other throwable and wraps it in AlertTemplateServiceException.
 */
package com.company.product.services.monitoring.alert.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by a hypervisor's alert template integration.
 */
public class AlertTemplateServiceIntegrationException extends GenericServiceException {

    /**
     * The constructors forward to GenericServiceException unchanged.
     */
    public AlertTemplateServiceIntegrationException() {
        super();
    }

    public AlertTemplateServiceIntegrationException(String message) {
        super(message);
    }

    public AlertTemplateServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlertTemplateServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
