/*
 * Wraps the cause of a failed account discovery in the generic service exception; it holds nothing
 * beyond that cause.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the discovery of a Backblaze account.
 */
public class BackblazeDiscoveryServiceException extends GenericServiceException {

    public BackblazeDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
