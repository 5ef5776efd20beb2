package com.company.product.services.multitenancy.core.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the multitenancy service and its operations.
 */
public class MultitenancyServiceException extends GenericServiceException {

    public MultitenancyServiceException() {
        super();
    }

    public MultitenancyServiceException(String message) {
        super(message);
    }

    public MultitenancyServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MultitenancyServiceException(Throwable cause) {
        super(cause);
    }
}
