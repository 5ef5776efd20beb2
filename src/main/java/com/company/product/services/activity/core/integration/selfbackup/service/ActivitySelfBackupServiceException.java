/*
 * Checked failure type for the self-backup services, built on GenericServiceException. Each
 * constructor hands its message and cause straight to the parent.
 */
package com.company.product.services.activity.core.integration.selfbackup.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the self-backup activities.
 */
public class ActivitySelfBackupServiceException extends GenericServiceException {

    public ActivitySelfBackupServiceException() {
        super();
    }

    public ActivitySelfBackupServiceException(String message) {
        super(message);
    }

    public ActivitySelfBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivitySelfBackupServiceException(Throwable cause) {
        super(cause);
    }
}
