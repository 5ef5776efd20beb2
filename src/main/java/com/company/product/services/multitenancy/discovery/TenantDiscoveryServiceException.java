/*
 * Service exception of the tenant discovery service. The four constructors pass message and cause
 * unchanged to GenericServiceException.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the tenant discovery service.
 */
public class TenantDiscoveryServiceException extends GenericServiceException {

    public TenantDiscoveryServiceException() {
        super();
    }

    public TenantDiscoveryServiceException(String message) {
        super(message);
    }

    public TenantDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TenantDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
