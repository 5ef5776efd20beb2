/*
 * Thrown by tenant discovery integrations. AbstractTransporterTenantDiscoveryIntegration wraps any
 * Throwable from its copy and removal steps in it, using the cause constructor.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the discovery of a tenant's part of the inventory.
 */
public class HypervisorTenantDiscoveryIntegrationException extends GenericServiceException {

    public HypervisorTenantDiscoveryIntegrationException() {
        super();
    }

    public HypervisorTenantDiscoveryIntegrationException(String message) {
        super(message);
    }

    public HypervisorTenantDiscoveryIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorTenantDiscoveryIntegrationException(Throwable cause) {
        super(cause);
    }
}
