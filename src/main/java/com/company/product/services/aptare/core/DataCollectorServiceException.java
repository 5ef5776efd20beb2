/*
 * Reports a data collector failure, such as a failed old-data removal that the event handling
 * service sends to its alerter; the constructors only forward message and cause.
 */
package com.company.product.services.aptare.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the data collector.
 */
public class DataCollectorServiceException extends GenericServiceException {

    public DataCollectorServiceException() {
        super();
    }

    public DataCollectorServiceException(String message) {
        super(message);
    }

    public DataCollectorServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataCollectorServiceException(Throwable cause) {
        super(cause);
    }
}
