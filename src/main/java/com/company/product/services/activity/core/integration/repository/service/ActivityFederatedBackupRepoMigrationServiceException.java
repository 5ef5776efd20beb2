/*
 * Checked exception for failures in federated backup repository migration activities. Its five
 * constructors pass straight to Exception, so a caller can supply a message, a cause, both, or
 * neither.
 */
package com.company.product.services.activity.core.integration.repository.service;

public class ActivityFederatedBackupRepoMigrationServiceException extends Exception{

    public ActivityFederatedBackupRepoMigrationServiceException() {
        super();
    }

    public ActivityFederatedBackupRepoMigrationServiceException(String message) {
        super(message);
    }

    public ActivityFederatedBackupRepoMigrationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityFederatedBackupRepoMigrationServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Also exposes Throwable's switches for suppression and stack trace capture.
     */
    public ActivityFederatedBackupRepoMigrationServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
