/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure, so it stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vCloud VM service; other failures are wrapped in it.
 */
public class VirtualMachineServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public VirtualMachineServiceException() {
        super();
    }

    public VirtualMachineServiceException(String message) {
        super(message);
    }

    public VirtualMachineServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualMachineServiceException(Throwable cause) {
        super(cause);
    }
}
