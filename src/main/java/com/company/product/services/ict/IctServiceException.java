/*
 * Signals failures of the ICT service. It is a GenericServiceException subtype, so handlers of
 * that base type also catch it. The constructors cover the message and cause combinations and pass
 * them unchanged to the superclass.
 */
package com.company.product.services.ict;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the ICT (inventory change tracking) service and its operations.
 */
public class IctServiceException extends GenericServiceException {

    public IctServiceException() {
        super();
    }

    public IctServiceException(String message) {
        super(message);
    }

    public IctServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public IctServiceException(Throwable cause) {
        super(cause);
    }
}
