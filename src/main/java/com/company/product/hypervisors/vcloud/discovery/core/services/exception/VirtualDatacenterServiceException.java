/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure, so it stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the virtual datacenter service; other failures are wrapped in it.
 */
public class VirtualDatacenterServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public VirtualDatacenterServiceException() {
        super();
    }

    public VirtualDatacenterServiceException(String message) {
        super(message);
    }

    public VirtualDatacenterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualDatacenterServiceException(Throwable cause) {
        super(cause);
    }
}
