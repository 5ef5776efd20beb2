/*
 * Checked exception of the MSP services for failed remote tenant connections; all four
 * constructors pass straight through to GenericServiceException.
 */
package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the MSP services when a remote tenant connection fails.
 */
public class MspServiceException extends GenericServiceException {

    public MspServiceException() {
        super();
    }

    public MspServiceException(String message) {
        super(message);
    }

    public MspServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MspServiceException(Throwable cause) {
        super(cause);
    }
}
