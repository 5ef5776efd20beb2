package com.company.product.services.activity.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure reading or changing the activities.
 */
public class ActivityServiceException extends GenericServiceException {

    public ActivityServiceException() {
        super();
    }

    public ActivityServiceException(String message) {
        super(message);
    }

    public ActivityServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityServiceException(Throwable cause) {
        super(cause);
    }
}
