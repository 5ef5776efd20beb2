/*
 * Exception raised by the job statistics service; each constructor only forwards message and cause
 * to GenericServiceException, so it can be caught on its own or through that base type.
 */
package com.company.product.services.job.jobStatistics;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job statistics service.
 */
public class JobStatisticsServiceException extends GenericServiceException {

    public JobStatisticsServiceException() {
        super();
    }

    public JobStatisticsServiceException(String message) {
        super(message);
    }

    public JobStatisticsServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobStatisticsServiceException(Throwable cause) {
        super(cause);
    }
}
