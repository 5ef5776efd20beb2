/*
 * Exception type for discovery item service failures, built from a message, a cause, both, or
 * neither. Each constructor passes its arguments unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a physical discovery item service call.
 */
public class PhysicalDiscoveryItemServiceException extends GenericServiceException {

    public PhysicalDiscoveryItemServiceException() {
        super();
    }

    public PhysicalDiscoveryItemServiceException(String message) {
        super(message);
    }

    public PhysicalDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
