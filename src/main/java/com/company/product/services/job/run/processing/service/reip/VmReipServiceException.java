/*
 * A checked exception, so callers must catch or declare it. Its three constructors pass a message,
 * a cause, or both straight to Exception.
 */
package com.company.product.services.job.run.processing.service.reip;

/**
 * Raised when the IP settings of a VM's guest cannot be read or changed.
 */
public class VmReipServiceException extends Exception {

    public VmReipServiceException(String message) {
        super(message);
    }

    public VmReipServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmReipServiceException(Throwable cause) {
        super(cause);
    }
}
