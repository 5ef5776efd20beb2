/*
 * Exception type for registration failures; SendCrmBundleOperation wraps every failure of a send
 * in it. Its four constructors pass their arguments unchanged to GenericServiceException.
 */
package com.company.product.services.registration.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the registration service.
 */
public class RegistrationServiceException extends GenericServiceException {

    public RegistrationServiceException() {
        super();
    }

    public RegistrationServiceException(String message) {
        super(message);
    }

    public RegistrationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegistrationServiceException(Throwable cause) {
        super(cause);
    }
}
