/*
 * An exception type for the policy service. Each of its four constructors passes its message and
 * cause unchanged to GenericServiceException, adding no state of its own.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the policy service.
 */
public class PolicyServiceException extends GenericServiceException {

    public PolicyServiceException() {
        super();
    }

    public PolicyServiceException(String message) {
        super(message);
    }

    public PolicyServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PolicyServiceException(Throwable cause) {
        super(cause);
    }
}
