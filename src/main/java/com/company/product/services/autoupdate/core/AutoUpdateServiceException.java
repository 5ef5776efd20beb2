/*
 * Offers the four usual constructors of GenericServiceException, so it can carry a message, a
 * cause, both or neither; a wrapped cause keeps its own stack trace.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the automatic update of the product or of its transporters.
 */
public class AutoUpdateServiceException extends GenericServiceException {

    public AutoUpdateServiceException() {
        super();
    }

    public AutoUpdateServiceException(String message) {
        super(message);
    }

    public AutoUpdateServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutoUpdateServiceException(Throwable cause) {
        super(cause);
    }
}
