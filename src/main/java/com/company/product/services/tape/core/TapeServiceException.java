/*
 * Failure type of the tape services. Its four constructors pass message and cause unchanged to
 * GenericServiceException, so a handler for that type also catches it.
 */
package com.company.product.services.tape.core;

import com.company.product.services.core.service.GenericServiceException;

public class TapeServiceException extends GenericServiceException {

    public TapeServiceException() {
        super();
    }

    public TapeServiceException(String message) {
        super(message);
    }

    public TapeServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeServiceException(Throwable cause) {
        super(cause);
    }
}
