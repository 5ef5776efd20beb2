/*
 * A checked exception built from a message or a cause, so callers must catch or declare it.
 */
package com.company.product.services.job.run.processing.service.backupMode;

/**
 * Raised when the backup mode (full or incremental) of a job object cannot be chosen.
 */
public class SelectBackupModeServiceException extends Exception {

    public SelectBackupModeServiceException(String message) {
        super(message);
    }

    public SelectBackupModeServiceException(Throwable cause) {
        super(cause);
    }
}
