/*
 * Subtype of JobExecutionServiceException for a run that cannot be queued; its constructors only
 * forward message and cause, and a handler for the base type catches it too.
 */
package com.company.product.services.job.jobExecution.exceptions;

/**
 * Thrown when a job run can't be queued: the queue is missing or full.
 */
public class ExecutionQueueFullException extends JobExecutionServiceException {

    public ExecutionQueueFullException() {
        super();
    }

    public ExecutionQueueFullException(String message) {
        super(message);
    }

    public ExecutionQueueFullException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecutionQueueFullException(Throwable cause) {
        super(cause);
    }
}
