/*
 * Service exception that adds a silent flag to GenericServiceException; the constructors only pass
 * message and cause up, and the flag starts false.
 */
package com.company.product.services.multitenancy.core.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the multitenancy service and its operations.
 */
public class MultitenancyServiceException extends GenericServiceException {

    /**
     * Set when the failure has raised its own alarm already, so the generic failure alarm is
     * not shown again.
     */
    private boolean silent;

    public MultitenancyServiceException() {
        super();
    }

    public MultitenancyServiceException(String message) {
        super(message);
    }

    public MultitenancyServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MultitenancyServiceException(Throwable cause) {
        super(cause);
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns the exception itself so the flag can be set inside a throw expression, for example
     * throw new MultitenancyServiceException(msg).setSilent(true).
     */
    public MultitenancyServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }
}
