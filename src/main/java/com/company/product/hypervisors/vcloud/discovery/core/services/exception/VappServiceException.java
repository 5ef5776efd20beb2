/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vApp service; other failures are wrapped in it.
 */
public class VappServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public VappServiceException() {
        super();
    }

    public VappServiceException(String message) {
        super(message);
    }

    public VappServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VappServiceException(Throwable cause) {
        super(cause);
    }
}
