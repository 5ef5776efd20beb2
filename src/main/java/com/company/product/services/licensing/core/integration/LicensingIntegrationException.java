/*
 * The exception that LicensingIntegration's checks and monitoring methods declare. The
 * constructors pass message and cause unchanged to GenericServiceException.
 */
package com.company.product.services.licensing.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by a hypervisor's licensing integration.
 */
public class LicensingIntegrationException extends GenericServiceException {

    public LicensingIntegrationException() {
        super();
    }

    public LicensingIntegrationException(String message) {
        super(message);
    }

    public LicensingIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensingIntegrationException(Throwable cause) {
        super(cause);
    }
}
