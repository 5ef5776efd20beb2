/*
 * Reports a failure reading or writing job execution step logs; the four constructors forward an
 * optional message and cause to GenericServiceException unchanged.
 */
package com.company.product.services.aptare.core.log;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure reading or writing the job execution step logs.
 */
public class JobExecutionStepLogServiceException extends GenericServiceException {

    public JobExecutionStepLogServiceException() {
        super();
    }

    public JobExecutionStepLogServiceException(String message) {
        super(message);
    }

    public JobExecutionStepLogServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobExecutionStepLogServiceException(Throwable cause) {
        super(cause);
    }
}
