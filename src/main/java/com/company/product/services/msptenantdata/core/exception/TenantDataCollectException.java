/*
 * Service exception for tenant data collection failures, offering the four usual constructor
 * forms, each passing message and cause straight to GenericServiceException.
 */
package com.company.product.services.msptenantdata.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TenantDataCollectException extends GenericServiceException {

    public TenantDataCollectException() {
        super();
    }

    public TenantDataCollectException(String message) {
        super(message);
    }

    public TenantDataCollectException(String message, Throwable cause) {
        super(message, cause);
    }

    public TenantDataCollectException(Throwable cause) {
        super(cause);
    }
}
