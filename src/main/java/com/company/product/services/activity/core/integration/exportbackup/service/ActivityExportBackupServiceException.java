/*
 * Signals a failure in the backup export activities by extending GenericServiceException. Each of
 * the four constructors hands its message and cause straight to the parent and keeps no state of
 * its own.
 */
package com.company.product.services.activity.core.integration.exportbackup.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the backup export activities.
 */
public class ActivityExportBackupServiceException extends GenericServiceException {

    public ActivityExportBackupServiceException() {
        super();
    }

    public ActivityExportBackupServiceException(String message) {
        super(message);
    }

    public ActivityExportBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityExportBackupServiceException(Throwable cause) {
        super(cause);
    }
}
