/*
 * A GenericServiceException for failures of the logging service; its four constructors pass a
 * message, a cause, both or neither straight to the superclass.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.service.GenericServiceException;

public class LoggingServiceException extends GenericServiceException {

    public LoggingServiceException() {
        super();
    }

    public LoggingServiceException(String message) {
        super(message);
    }

    public LoggingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoggingServiceException(Throwable cause) {
        super(cause);
    }
}
