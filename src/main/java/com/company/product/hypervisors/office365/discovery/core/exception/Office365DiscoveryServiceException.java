/*
 * Specializes GenericServiceException for Microsoft 365 discovery; each constructor passes its
 * arguments straight to the parent's matching constructor.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a Microsoft 365 discovery service or operation; other failures are wrapped in it through the cause constructor.
 */
public class Office365DiscoveryServiceException extends GenericServiceException {

    public Office365DiscoveryServiceException() {
        super();
    }

    public Office365DiscoveryServiceException(String message) {
        super(message);
    }

    /**
     * This form keeps both a message and the wrapped failure, where the cause-only form passes
     * just the failure.
     */
    public Office365DiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public Office365DiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
