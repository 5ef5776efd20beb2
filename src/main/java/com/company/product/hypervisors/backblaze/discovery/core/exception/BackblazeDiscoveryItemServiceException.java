/*
 * Wraps the cause of a discovery item service failure in the platform's generic service exception,
 * adding nothing beyond that cause.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the Backblaze discovery item service.
 */
public class BackblazeDiscoveryItemServiceException extends GenericServiceException {

    public BackblazeDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
