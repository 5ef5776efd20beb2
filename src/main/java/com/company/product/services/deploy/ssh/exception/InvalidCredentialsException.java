/*
 * Thrown when the host refuses the login. Its constructors just pass message and cause on, and
 * SshUtils.isNotAuthorizedException counts it as a refused login.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The host refused the user name and password or key.
 */
public class InvalidCredentialsException extends GenericServiceException {

    public InvalidCredentialsException() {
        super();
    }

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidCredentialsException(Throwable cause) {
        super(cause);
    }
}
