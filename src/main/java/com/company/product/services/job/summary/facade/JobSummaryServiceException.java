/*
 * Carries failures out of the job summary service; the four constructors pass message and cause
 * straight to GenericServiceException.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job summary service.
 */
public class JobSummaryServiceException extends GenericServiceException {

    public JobSummaryServiceException() {
        super();
    }

    public JobSummaryServiceException(String message) {
        super(message);
    }

    public JobSummaryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobSummaryServiceException(Throwable cause) {
        super(cause);
    }
}
