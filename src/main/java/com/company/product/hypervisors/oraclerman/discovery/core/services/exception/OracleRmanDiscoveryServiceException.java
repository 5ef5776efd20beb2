/*
 * Service-layer exception for discovery calls, used by RefreshOracleRmanDatabaseOperation to wrap
 * any failure; all constructors pass straight to GenericServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of an Oracle RMAN discovery service call.
 */
public class OracleRmanDiscoveryServiceException extends GenericServiceException {

    public OracleRmanDiscoveryServiceException() {
        super();
    }

    public OracleRmanDiscoveryServiceException(String message) {
        super(message);
    }

    public OracleRmanDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
