/*
 * Carries failures out of SiteRecoveryActionItemExecutionService, which wraps any Throwable
 * through the cause constructor. The action service wraps this exception in turn when an item call
 * fails inside its own methods.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the site recovery action item execution service.
 */
public class SiteRecoveryActionItemExecutionServiceException extends GenericServiceException {

    public SiteRecoveryActionItemExecutionServiceException() {
        super();
    }

    public SiteRecoveryActionItemExecutionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionItemExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionItemExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
