/*
 * Signals failures of the repository maintenance execution service as its own
 * GenericServiceException subtype; every constructor forwards its message and cause to the
 * matching superclass constructor.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the repository maintenance execution service.
 */
public class RepoMaintenanceExecutionServiceException extends GenericServiceException {

    public RepoMaintenanceExecutionServiceException() {
        super();
    }

    public RepoMaintenanceExecutionServiceException(String message) {
        super(message);
    }

    public RepoMaintenanceExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepoMaintenanceExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
