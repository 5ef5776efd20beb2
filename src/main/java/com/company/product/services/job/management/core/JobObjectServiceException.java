/*
 * The exception type that the job object service wraps every failure in; each of the four
 * constructors passes its message and cause unchanged to GenericServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job object service.
 */
public class JobObjectServiceException extends GenericServiceException {

    public JobObjectServiceException() {
        super();
    }

    public JobObjectServiceException(String message) {
        super(message);
    }

    public JobObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobObjectServiceException(Throwable cause) {
        super(cause);
    }
}
