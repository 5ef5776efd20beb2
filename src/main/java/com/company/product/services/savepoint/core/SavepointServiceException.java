/*
 * A GenericServiceException raised by savepoint services; the four constructors pass message and
 * cause straight to the parent.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.core.service.GenericServiceException;

public class SavepointServiceException extends GenericServiceException {

    public SavepointServiceException() {
        super();
    }

    public SavepointServiceException(String message) {
        super(message);
    }

    public SavepointServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SavepointServiceException(Throwable cause) {
        super(cause);
    }
}
