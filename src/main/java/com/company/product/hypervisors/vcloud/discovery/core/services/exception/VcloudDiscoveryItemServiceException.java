/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure, so it stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vCloud discovery item service; other failures are wrapped in it.
 */
public class VcloudDiscoveryItemServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public VcloudDiscoveryItemServiceException() {
        super();
    }

    public VcloudDiscoveryItemServiceException(String message) {
        super(message);
    }

    public VcloudDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VcloudDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
