/*
 * Checked exception type for a backup repository whose mounted folder is not empty, built through
 * any of the four usual exception constructor forms.
 */
package com.company.product.services.backup.core.exception;

public class BackupRepositoryMountedFolderNotEmptyException extends BackupServiceException {

    public BackupRepositoryMountedFolderNotEmptyException() { }

    public BackupRepositoryMountedFolderNotEmptyException(String message) {
        super(message);
    }

    public BackupRepositoryMountedFolderNotEmptyException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupRepositoryMountedFolderNotEmptyException(Throwable cause) {
        super(cause);
    }
}
