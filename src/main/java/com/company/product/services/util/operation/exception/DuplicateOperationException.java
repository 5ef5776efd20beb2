/*
 * A GenericServiceException that OperationService's register and registerUnique declare. Its
 * constructors pass a message, a cause, both or neither to the superclass.
 */
package com.company.product.services.util.operation.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An operation for the item is running already.
 */
public class DuplicateOperationException extends GenericServiceException {

    public DuplicateOperationException() {
        super();
    }

    public DuplicateOperationException(String message) {
        super(message);
    }

    public DuplicateOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateOperationException(Throwable cause) {
        super(cause);
    }
}
