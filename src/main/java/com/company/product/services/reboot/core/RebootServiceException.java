/*
 * Reboot failure type whose four constructors pass their message and cause straight to
 * GenericServiceException.
 */
package com.company.product.services.reboot.core;

import com.company.product.services.core.service.GenericServiceException;

public class RebootServiceException extends GenericServiceException {

    public RebootServiceException() {
        super();
    }

    public RebootServiceException(String message) {
        super(message);
    }

    public RebootServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RebootServiceException(Throwable cause) {
        super(cause);
    }
}
