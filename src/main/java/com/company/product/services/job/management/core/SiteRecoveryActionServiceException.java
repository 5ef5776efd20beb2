/*
 * The exception type that the site recovery action service throws, with the original Throwable
 * passed as the cause; all four constructors pass their arguments unchanged to
 * GenericServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the site recovery action service.
 */
public class SiteRecoveryActionServiceException extends GenericServiceException {

    public SiteRecoveryActionServiceException() {
        super();
    }

    public SiteRecoveryActionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionServiceException(Throwable cause) {
        super(cause);
    }
}
