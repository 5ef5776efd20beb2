/*
 * Gives tenant-service failures an exception type of their own; each constructor passes its
 * message and cause unchanged to GenericServiceException and adds no state.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the tenant service.
 */
public class TenantServiceException extends GenericServiceException {

    public TenantServiceException() {
        super();
    }

    public TenantServiceException(String message) {
        super(message);
    }

    public TenantServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TenantServiceException(Throwable cause) {
        super(cause);
    }
}
