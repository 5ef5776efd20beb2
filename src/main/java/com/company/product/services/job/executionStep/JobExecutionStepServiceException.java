/*
 * Exception raised by the job execution step service. Each constructor only hands its message and
 * cause to GenericServiceException, so it can be caught apart from other service failures or
 * together with them through that base type.
 */
package com.company.product.services.job.executionStep;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job execution step service.
 */
public class JobExecutionStepServiceException extends GenericServiceException {

    public JobExecutionStepServiceException() {
        super();
    }

    public JobExecutionStepServiceException(String message) {
        super(message);
    }

    public JobExecutionStepServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobExecutionStepServiceException(Throwable cause) {
        super(cause);
    }
}
