/*
 * Service-layer exception for discovery item calls, extending the shared GenericServiceException;
 * the four constructors pass message and cause straight to it, so either may be omitted.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of an Oracle RMAN discovery item service call.
 */
public class OracleRmanDiscoveryItemServiceException extends GenericServiceException {

    public OracleRmanDiscoveryItemServiceException() {
        super();
    }

    public OracleRmanDiscoveryItemServiceException(String message) {
        super(message);
    }

    public OracleRmanDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
