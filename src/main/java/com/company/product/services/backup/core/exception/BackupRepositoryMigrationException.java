/*
 * Checked exception type for a failed backup repository migration, built through any of the four
 * usual exception constructor forms.
 */
package com.company.product.services.backup.core.exception;

public class BackupRepositoryMigrationException extends BackupServiceException {

    public BackupRepositoryMigrationException() { }

    public BackupRepositoryMigrationException(String message) {
        super(message);
    }

    public BackupRepositoryMigrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupRepositoryMigrationException(Throwable cause) {
        super(cause);
    }
}
