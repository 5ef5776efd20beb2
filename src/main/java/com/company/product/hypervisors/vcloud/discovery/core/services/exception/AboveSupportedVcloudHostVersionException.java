/*
 * Gives GenericServiceException the four usual constructors for this failure: none, a message, a
 * message with a cause, or a cause alone. Each passes its arguments straight to the superclass.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The vCloud Director offers an API version above the supported range.
 */
public class AboveSupportedVcloudHostVersionException extends GenericServiceException {

    /**
     * Passes nothing to the superclass, so no message or cause is set here.
     */
    public AboveSupportedVcloudHostVersionException() {
        super();
    }

    public AboveSupportedVcloudHostVersionException(String message) {
        super(message);
    }

    public AboveSupportedVcloudHostVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public AboveSupportedVcloudHostVersionException(Throwable cause) {
        super(cause);
    }
}
