/*
 * Checked exception for a failed MSP or remote tenant handshake; it only passes its four
 * constructor forms to GenericServiceException.
 */
package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when the handshake with the MSP or a remote tenant fails.
 */
public class MSPHandshakeException extends GenericServiceException {

    public MSPHandshakeException() {
        super();
    }

    public MSPHandshakeException(String message) {
        super(message);
    }

    public MSPHandshakeException(String message, Throwable cause) {
        super(message, cause);
    }

    public MSPHandshakeException(Throwable cause) {
        super(cause);
    }
}
