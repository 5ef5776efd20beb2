/*
 * Base exception of the job execution service, with AlreadyRunningException and
 * ExecutionQueueFullException as subtypes; each constructor only forwards message and cause to
 * GenericServiceException.
 */
package com.company.product.services.job.jobExecution.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job execution service.
 */
public class JobExecutionServiceException extends GenericServiceException {

    public JobExecutionServiceException() {
        super();
    }

    public JobExecutionServiceException(String message) {
        super(message);
    }

    public JobExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
