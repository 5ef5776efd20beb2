/*
 * Service-level failure built from either a message or a cause; the integration rewraps it as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class Hpe3ParDiscoveryServiceException extends GenericServiceException {

    public Hpe3ParDiscoveryServiceException(String message) {
        super(message);
    }

    public Hpe3ParDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
