/*
 * Adds the usual four constructors to GenericServiceException. A cause can be attached when the
 * missing permission surfaced as another failure.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The vCloud Director user may not read what the discovery needs.
 */
public class InsufficientPermissionsException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public InsufficientPermissionsException() {
        super();
    }

    public InsufficientPermissionsException(String message) {
        super(message);
    }

    public InsufficientPermissionsException(String message, Throwable cause) {
        super(message, cause);
    }

    public InsufficientPermissionsException(Throwable cause) {
        super(cause);
    }
}
