/*
 * Error type of the NAS discovery operations: they wrap any Throwable through the cause
 * constructor, and the message constructor serves errors raised directly.
 */
package com.company.product.hypervisors.nas.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class NasDiscoveryServiceException extends GenericServiceException {

    public NasDiscoveryServiceException(String message) {
        super(message);
    }

    public NasDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
