/*
 * An exception type for the job schedule properties service. Each of its four constructors, from
 * empty to message plus cause, passes its arguments unchanged to GenericServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job schedule properties service.
 */
public class JobSchedulePropertiesServiceException extends GenericServiceException {

    public JobSchedulePropertiesServiceException() {
        super();
    }

    public JobSchedulePropertiesServiceException(String message) {
        super(message);
    }

    public JobSchedulePropertiesServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobSchedulePropertiesServiceException(Throwable cause) {
        super(cause);
    }
}
