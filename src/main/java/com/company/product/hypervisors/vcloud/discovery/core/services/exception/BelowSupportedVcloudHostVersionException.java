/*
 * Gives GenericServiceException the four usual constructors for this failure: none, a message, a
 * message with a cause, or a cause alone. Each passes its arguments straight to the superclass.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The vCloud Director offers an API version below the supported range.
 */
public class BelowSupportedVcloudHostVersionException extends GenericServiceException {

    /**
     * Passes nothing to the superclass, so no message or cause is set here.
     */
    public BelowSupportedVcloudHostVersionException() {
        super();
    }

    public BelowSupportedVcloudHostVersionException(String message) {
        super(message);
    }

    public BelowSupportedVcloudHostVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public BelowSupportedVcloudHostVersionException(Throwable cause) {
        super(cause);
    }
}
