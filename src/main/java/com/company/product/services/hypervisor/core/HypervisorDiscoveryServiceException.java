/*
 * The exception type for discovery failures. Each constructor forwards its message or cause
 * unchanged to GenericServiceException, so callers that handle that type also catch this one.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the discovery of a hypervisor, cloud or storage inventory.
 */
public class HypervisorDiscoveryServiceException extends GenericServiceException {

    public HypervisorDiscoveryServiceException() {
        super();
    }

    public HypervisorDiscoveryServiceException(String message) {
        super(message);
    }

    public HypervisorDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
