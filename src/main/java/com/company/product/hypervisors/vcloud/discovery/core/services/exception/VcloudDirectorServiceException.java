/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure, so it stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vCloud Director service; other failures are wrapped in it.
 */
public class VcloudDirectorServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public VcloudDirectorServiceException() {
        super();
    }

    public VcloudDirectorServiceException(String message) {
        super(message);
    }

    public VcloudDirectorServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VcloudDirectorServiceException(Throwable cause) {
        super(cause);
    }
}
