/*
 * Adds the usual four constructors to GenericServiceException. The constructors that take a cause
 * keep the underlying failure that revealed the mismatch.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An existing discovery item now leads to another vCloud Director than the one it discovered.
 */
public class DifferentVcloudException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public DifferentVcloudException() {
        super();
    }

    public DifferentVcloudException(String message) {
        super(message);
    }

    public DifferentVcloudException(String message, Throwable cause) {
        super(message, cause);
    }

    public DifferentVcloudException(Throwable cause) {
        super(cause);
    }
}
