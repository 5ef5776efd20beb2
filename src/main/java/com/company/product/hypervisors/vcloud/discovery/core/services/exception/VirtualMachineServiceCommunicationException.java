/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the failed
 * answer's own exception, so it stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A vCenter failed to answer while a vCloud VM was read.
 */
public class VirtualMachineServiceCommunicationException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public VirtualMachineServiceCommunicationException() {
        super();
    }

    public VirtualMachineServiceCommunicationException(String message) {
        super(message);
    }

    public VirtualMachineServiceCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualMachineServiceCommunicationException(Throwable cause) {
        super(cause);
    }
}
