/*
 * Exception thrown for failures in self-backup execution handling. Its four constructors pass
 * straight to GenericServiceException.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.services.core.service.GenericServiceException;

public class SelfBackupExecutionServiceException extends GenericServiceException {

    public SelfBackupExecutionServiceException() {
        super();
    }

    public SelfBackupExecutionServiceException(String message) {
        super(message);
    }

    public SelfBackupExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
