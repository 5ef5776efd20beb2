/*
 * Thrown when no tried authentication method is offered. Its constructors only pass message and
 * cause to GenericServiceException, and SshUtils counts it as a refused login.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The host offers none of the authentication methods that were tried.
 */
public class AuthenticationMethodFailed extends GenericServiceException {

    public AuthenticationMethodFailed() {
        super();
    }

    public AuthenticationMethodFailed(String message) {
        super(message);
    }

    public AuthenticationMethodFailed(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationMethodFailed(Throwable cause) {
        super(cause);
    }
}
