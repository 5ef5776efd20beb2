/*
 * Marks a backup-export failure, adding nothing to GenericServiceException; each of the four
 * constructors hands its message and cause straight to the matching super constructor.
 */
package com.company.product.services.exportbackup.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of a backup export.
 */
public class ExportBackupServiceException extends GenericServiceException {

    public ExportBackupServiceException() {
        super();
    }

    public ExportBackupServiceException(String message) {
        super(message);
    }

    public ExportBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExportBackupServiceException(Throwable cause) {
        super(cause);
    }
}
