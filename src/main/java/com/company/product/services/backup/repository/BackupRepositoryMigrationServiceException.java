/*
 * Service exception for backup repository migration; its three constructors pass a cause, nothing
 * or a message straight to GenericServiceException.
 */
package com.company.product.services.backup.repository;

import com.company.product.services.core.service.GenericServiceException;

public class BackupRepositoryMigrationServiceException extends GenericServiceException {

  public BackupRepositoryMigrationServiceException(Throwable cause) {
    super(cause);
  }

  public BackupRepositoryMigrationServiceException() {
    super();
  }

  public BackupRepositoryMigrationServiceException(String message) {
    super(message);
  }
}
