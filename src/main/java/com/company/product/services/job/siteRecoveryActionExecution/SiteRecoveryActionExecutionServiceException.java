/*
 * Carries failures out of SiteRecoveryActionExecutionService. The service wraps any Throwable
 * through the cause constructor and rethrows an instance of this type unwrapped when it already
 * has one.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the site recovery action execution service.
 */
public class SiteRecoveryActionExecutionServiceException extends GenericServiceException {

    public SiteRecoveryActionExecutionServiceException() {
        super();
    }

    public SiteRecoveryActionExecutionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
