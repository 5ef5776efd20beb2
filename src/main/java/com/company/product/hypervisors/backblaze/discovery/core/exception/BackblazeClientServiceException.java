/*
 * Reports a client service failure in one of two ways: as a plain message, or as a wrapped cause.
 * Either is passed unchanged to the generic service exception.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the Backblaze client service; the message says what went wrong.
 */
public class BackblazeClientServiceException extends GenericServiceException {

    public BackblazeClientServiceException(String message) {
        super(message);
    }

    public BackblazeClientServiceException(Throwable cause) {
        super(cause);
    }
}
