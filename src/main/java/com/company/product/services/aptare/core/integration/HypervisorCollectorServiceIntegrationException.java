/*
 * Reports a failure of a hypervisor collector integration. collect, getSourceInfo and
 * getContainerName declare it, and the constructors forward message and cause to
 * GenericServiceException.
 */
package com.company.product.services.aptare.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of a hypervisor collector of the data collector.
 */
public class HypervisorCollectorServiceIntegrationException extends GenericServiceException {

    public HypervisorCollectorServiceIntegrationException() {
        super();
    }

    public HypervisorCollectorServiceIntegrationException(String message) {
        super(message);
    }

    public HypervisorCollectorServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorCollectorServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
