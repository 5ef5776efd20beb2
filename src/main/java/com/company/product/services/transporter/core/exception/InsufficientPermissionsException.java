/*
 * A GenericServiceException subtype that adds no state: its four constructors only hand message
 * and cause to the superclass, so callers tell it apart by its type alone.
 */
package com.company.product.services.transporter.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class InsufficientPermissionsException extends GenericServiceException {

    public InsufficientPermissionsException() {
        super();
    }

    public InsufficientPermissionsException(String message) {
        super(message);
    }

    public InsufficientPermissionsException(String message, Throwable cause) {
        super(message, cause);
    }

    public InsufficientPermissionsException(Throwable cause) {
        super(cause);
    }
}
