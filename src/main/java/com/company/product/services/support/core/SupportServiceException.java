/*
 * Exception of the support operations: they wrap other failures in it, keeping the cause, and
 * rethrow instances they threw themselves without wrapping them again.
 */
package com.company.product.services.support.core;

import com.company.product.services.core.service.GenericServiceException;

public class SupportServiceException extends GenericServiceException {

    public SupportServiceException() {
        super();
    }

    public SupportServiceException(String message) {
        super(message);
    }

    public SupportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SupportServiceException(Throwable cause) {
        super(cause);
    }
}
