/*
 * A GenericServiceException subtype for backup object failures, whose four constructors forward
 * the message and cause unchanged, so callers can catch it apart from other services' errors.
 */
package com.company.product.services.backup.object;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the backup object service.
 */
public class BackupObjectServiceException extends GenericServiceException {

    public BackupObjectServiceException() {
        super();
    }

    public BackupObjectServiceException(String message) {
        super(message);
    }

    public BackupObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupObjectServiceException(Throwable cause) {
        super(cause);
    }
}
