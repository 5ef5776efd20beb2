/*
 * Signals a failure in the recovery activities as a GenericServiceException. Its four constructors
 * only forward the message and cause to the parent and keep no state.
 */
package com.company.product.services.activity.core.integration.recovery.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the recovery activities.
 */
public class ActivityRecoveryServiceException extends GenericServiceException {

    public ActivityRecoveryServiceException() {
        super();
    }

    public ActivityRecoveryServiceException(String message) {
        super(message);
    }

    public ActivityRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
