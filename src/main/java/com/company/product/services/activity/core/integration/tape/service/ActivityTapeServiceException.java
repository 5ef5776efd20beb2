/*
 * Checked failure type for the tape services, built on GenericServiceException. Its constructors
 * forward message and cause unchanged.
 */
package com.company.product.services.activity.core.integration.tape.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the tape activities.
 */
public class ActivityTapeServiceException extends GenericServiceException {

    public ActivityTapeServiceException() {
        super();
    }

    public ActivityTapeServiceException(String message) {
        super(message);
    }

    public ActivityTapeServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityTapeServiceException(Throwable cause) {
        super(cause);
    }
}
