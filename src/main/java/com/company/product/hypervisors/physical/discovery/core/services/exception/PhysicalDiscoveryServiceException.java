/*
 * Exception type for physical discovery service failures; each constructor passes its arguments
 * unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a physical discovery service call.
 */
public class PhysicalDiscoveryServiceException extends GenericServiceException {

    public PhysicalDiscoveryServiceException() {
        super();
    }

    public PhysicalDiscoveryServiceException(String message) {
        super(message);
    }

    public PhysicalDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The discovery operations use this form to wrap any Throwable they catch.
     */
    public PhysicalDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
