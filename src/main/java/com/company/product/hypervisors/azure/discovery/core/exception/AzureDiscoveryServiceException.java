/*
 * Carries a failure out of AzureDiscoveryService; the integration catches it and rewraps it,
 * keeping it as the cause.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the discovery of an Azure account.
 */
public class AzureDiscoveryServiceException extends GenericServiceException {

    public AzureDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
