/*
 * Wraps a cause as a GenericServiceException for Azure blob container failures; the cause
 * constructor is the only constructor.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the Azure blob container service.
 */
public class AzureBlobContainerServiceException extends GenericServiceException {

    public AzureBlobContainerServiceException(Throwable cause) {
        super(cause);
    }
}
