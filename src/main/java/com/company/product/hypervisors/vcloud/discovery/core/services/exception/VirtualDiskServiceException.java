/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure, so it stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vCloud virtual disk service; other failures are wrapped in it.
 */
public class VirtualDiskServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public VirtualDiskServiceException() {
        super();
    }

    public VirtualDiskServiceException(String message) {
        super(message);
    }

    public VirtualDiskServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualDiskServiceException(Throwable cause) {
        super(cause);
    }
}
