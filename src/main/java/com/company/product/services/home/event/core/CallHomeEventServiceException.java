/*
 * Exception of the call-home event operations; the bundle and upgrade-event operations catch any
 * throwable and rethrow it wrapped in this. The constructors only hand message and cause to the
 * base class.
 */
package com.company.product.services.home.event.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure collecting or sending the call-home events.
 */
public class CallHomeEventServiceException extends GenericServiceException {

    public CallHomeEventServiceException() {
        super();
    }

    public CallHomeEventServiceException(String message) {
        super(message);
    }

    public CallHomeEventServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CallHomeEventServiceException(Throwable cause) {
        super(cause);
    }
}
