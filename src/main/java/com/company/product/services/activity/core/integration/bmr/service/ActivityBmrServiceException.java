package com.company.product.services.activity.core.integration.bmr.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the bare-metal recovery activities.
 */
public class ActivityBmrServiceException extends GenericServiceException {

    public ActivityBmrServiceException() {
        super();
    }

    public ActivityBmrServiceException(String message) {
        super(message);
    }

    public ActivityBmrServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityBmrServiceException(Throwable cause) {
        super(cause);
    }
}
