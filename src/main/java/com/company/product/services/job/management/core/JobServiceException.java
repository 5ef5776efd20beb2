/*
 * An exception type for the job service. Each of its four constructors passes its message and
 * cause unchanged to GenericServiceException, adding no state of its own.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job service and its operations.
 */
public class JobServiceException extends GenericServiceException {

    public JobServiceException() {
        super();
    }

    public JobServiceException(String message) {
        super(message);
    }

    public JobServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobServiceException(Throwable cause) {
        super(cause);
    }
}
