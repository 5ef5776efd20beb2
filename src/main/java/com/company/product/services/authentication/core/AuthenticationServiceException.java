/*
 * Each constructor only forwards its message and cause to GenericServiceException.
 * UserAuthenticationProvider turns this type into Spring Security's exception, which has the same
 * simple name.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of sign-in, sign-out or credential handling.
 */
public class AuthenticationServiceException extends GenericServiceException {

    public AuthenticationServiceException() {
        super();
    }

    public AuthenticationServiceException(String message) {
        super(message);
    }

    public AuthenticationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationServiceException(Throwable cause) {
        super(cause);
    }
}
