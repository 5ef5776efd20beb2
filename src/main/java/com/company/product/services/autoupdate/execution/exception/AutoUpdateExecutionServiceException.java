/*
 * Thrown by AutoUpdateExecutionService for failed writes, unknown ids and failed queries. Each
 * constructor hands its arguments to the matching GenericServiceException constructor.
 */
package com.company.product.services.autoupdate.execution.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure recording an automatic update run.
 */
public class AutoUpdateExecutionServiceException extends GenericServiceException {

    public AutoUpdateExecutionServiceException() {
        super();
    }

    public AutoUpdateExecutionServiceException(String message) {
        super(message);
    }

    public AutoUpdateExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutoUpdateExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
