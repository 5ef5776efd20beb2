/*
 * Thrown when the logged-in user may not run a command. SshUtils.isAccessDeniedException matches
 * it, and the constructors only pass message and cause on.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The user may not run the command on the host.
 */
public class UserNotAllowException extends GenericServiceException {

    public UserNotAllowException() {
        super();
    }

    public UserNotAllowException(String message) {
        super(message);
    }

    public UserNotAllowException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserNotAllowException(Throwable cause) {
        super(cause);
    }
}
