/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure, so the original stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vCloud organization service; other failures are wrapped in it.
 */
public class OrganizationServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public OrganizationServiceException() {
        super();
    }

    public OrganizationServiceException(String message) {
        super(message);
    }

    public OrganizationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OrganizationServiceException(Throwable cause) {
        super(cause);
    }
}
