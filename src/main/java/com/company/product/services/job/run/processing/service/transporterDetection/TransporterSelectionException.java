/*
 * A checked exception whose three constructors pass a message, a cause, or both straight to
 * Exception, so the original failure stays reachable through getCause.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

/**
 * Raised when transporters cannot be detected, selected or validated for a job; callers handle
 * this one checked type, with the cause kept.
 */
public class TransporterSelectionException extends Exception {

    public TransporterSelectionException(String message) {
        super(message);
    }

    public TransporterSelectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterSelectionException(Throwable cause) {
        super(cause);
    }
}
