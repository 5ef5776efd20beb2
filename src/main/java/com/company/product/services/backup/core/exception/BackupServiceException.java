/*
 * Base exception of the backup service, built on GenericServiceException, whose only addition is a
 * mutable silent flag that callers can set while throwing.
 */
package com.company.product.services.backup.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the backup service and its repository operations.
 */
public class BackupServiceException extends GenericServiceException {
    /**
     * False unless setSilent is called; a silent failure is not reported as an alarm.
     */
    private boolean silent;

    public BackupServiceException() {
        super();
    }

    public BackupServiceException(String message) {
        super(message);
    }

    public BackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the flag as last set; a new exception reports false.
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this so the flag can be set inside a throw.
     */
    public BackupServiceException setSilent(boolean silent) {
        // Passing false clears the flag again; the last call wins.
        this.silent = silent;
        return this;
    }
}
