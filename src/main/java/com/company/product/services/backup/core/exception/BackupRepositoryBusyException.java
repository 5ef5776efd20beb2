/*
 * A BackupServiceException subtype with only no-argument and message constructors, so it never
 * carries a cause; catchers tell a busy repository apart by type.
 */
package com.company.product.services.backup.core.exception;

/**
 * Thrown when a repository can't be locked because another operation holds it.
 */
public class BackupRepositoryBusyException extends BackupServiceException {

    public BackupRepositoryBusyException() {
        super();
    }

    public BackupRepositoryBusyException(String message) {
        super(message);
    }
}
