/*
 * Subtype of JobExecutionServiceException for a job that already has a runner; a handler for the
 * base type also catches it, and its constructors only pass message and cause up.
 */
package com.company.product.services.job.jobExecution.exceptions;

/**
 * Thrown when a job already has a runner registered.
 */
public class AlreadyRunningException extends JobExecutionServiceException {

    public AlreadyRunningException() {
        super();
    }

    public AlreadyRunningException(String message) {
        super(message);
    }

    public AlreadyRunningException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlreadyRunningException(Throwable cause) {
        super(cause);
    }
}
