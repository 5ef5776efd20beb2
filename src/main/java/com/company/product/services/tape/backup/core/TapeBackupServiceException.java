/*
 * Signals a failure in the tape backup services; each constructor passes message and cause
 * unchanged to GenericServiceException, so the type adds no state of its own.
 */
package com.company.product.services.tape.backup.core;

import com.company.product.services.core.service.GenericServiceException;

public class TapeBackupServiceException extends GenericServiceException {

    public TapeBackupServiceException() {
        super();
    }

    public TapeBackupServiceException(String message) {
        super(message);
    }

    public TapeBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeBackupServiceException(Throwable cause) {
        super(cause);
    }
}
