/*
 * An exception type for the job calendar service. Each of its four constructors passes its message
 * and cause unchanged to GenericServiceException and adds no state of its own.
 */
package com.company.product.services.job.management.core.calendar;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the job calendar service.
 */
public class JobCalendarServiceException extends GenericServiceException {

    public JobCalendarServiceException() {
        super();
    }

    public JobCalendarServiceException(String message) {
        super(message);
    }

    public JobCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
