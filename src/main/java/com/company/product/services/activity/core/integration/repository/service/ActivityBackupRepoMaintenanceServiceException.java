/*
 * Checked failure type for the repository maintenance services, built on GenericServiceException.
 * Its four constructors pass the message and cause straight up, so a wrapped cause keeps its stack
 * trace.
 */
package com.company.product.services.activity.core.integration.repository.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the repository maintenance activities.
 */
public class ActivityBackupRepoMaintenanceServiceException extends GenericServiceException {

    public ActivityBackupRepoMaintenanceServiceException() {
        super();
    }

    public ActivityBackupRepoMaintenanceServiceException(String message) {
        super(message);
    }

    public ActivityBackupRepoMaintenanceServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityBackupRepoMaintenanceServiceException(Throwable cause) {
        super(cause);
    }
}
