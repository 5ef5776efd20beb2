/*
 * Exception type for bare metal recovery failures. Its four constructors pass message and cause
 * unchanged to GenericServiceException, so a handler for that base type also catches this one.
 */
package com.company.product.hypervisors.physical.bmr.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a bare metal recovery step.
 */
public class BareMetalRecoveryServiceException extends GenericServiceException {

    public BareMetalRecoveryServiceException() {
        super();
    }

    public BareMetalRecoveryServiceException(String message) {
        super(message);
    }

    public BareMetalRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BareMetalRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
