/*
 * Carries item-recovery failures through the four usual constructor forms, each passing straight
 * to GenericServiceException, so callers can catch it apart from other service failures.
 */
package com.company.product.services.flr.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of an item-level recovery session or of one of its operations.
 */
public class ItemRecoveryServiceException extends GenericServiceException {

    public ItemRecoveryServiceException() {
        super();
    }

    public ItemRecoveryServiceException(String message) {
        super(message);
    }

    public ItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItemRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
