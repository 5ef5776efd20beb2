/*
 * Signals a failure in the job run activities as a GenericServiceException. The four constructors
 * pass the message and cause through to the parent unchanged and add nothing else.
 */
package com.company.product.services.activity.core.integration.job.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the job run activities.
 */
public class ActivityJobRunServiceException extends GenericServiceException {

    public ActivityJobRunServiceException() {
        super();
    }

    public ActivityJobRunServiceException(String message) {
        super(message);
    }

    public ActivityJobRunServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityJobRunServiceException(Throwable cause) {
        super(cause);
    }
}
