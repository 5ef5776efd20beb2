package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The host did not answer in time.
 */
public class TimeoutException extends GenericServiceException {

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }
}
