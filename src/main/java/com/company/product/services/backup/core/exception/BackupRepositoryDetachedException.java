/*
 * A BackupServiceException subtype whose four constructors pass straight to the parent, so a
 * caller can wrap an underlying failure as the cause and still catch the detached case by type;
 * the silent flag is inherited.
 */
package com.company.product.services.backup.core.exception;

/**
 * Thrown when an operation needs a repository that is detached, inaccessible or inconsistent.
 */
public class BackupRepositoryDetachedException extends BackupServiceException {

    public BackupRepositoryDetachedException() {
        super();
    }

    public BackupRepositoryDetachedException(String message) {
        super(message);
    }

    public BackupRepositoryDetachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupRepositoryDetachedException(Throwable cause) {
        super(cause);
    }
}
