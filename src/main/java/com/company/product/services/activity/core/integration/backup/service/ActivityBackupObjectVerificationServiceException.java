package com.company.product.services.activity.core.integration.backup.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the backup verification activities.
 */
public class ActivityBackupObjectVerificationServiceException extends GenericServiceException {

    public ActivityBackupObjectVerificationServiceException() {
        super();
    }

    public ActivityBackupObjectVerificationServiceException(String message) {
        super(message);
    }

    public ActivityBackupObjectVerificationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityBackupObjectVerificationServiceException(Throwable cause) {
        super(cause);
    }
}
