/*
 * Reports a key pair service failure, built either from a message or from an underlying cause;
 * both are passed to GenericServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the key pair service.
 */
public class KeyPairServiceException extends GenericServiceException {

    public KeyPairServiceException(String message) {
        super(message);
    }

    public KeyPairServiceException(Throwable cause) {
        super(cause);
    }
}
