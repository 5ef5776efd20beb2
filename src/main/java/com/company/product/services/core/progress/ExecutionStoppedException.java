/*
 * Checked exception, so callers must catch or declare it; a null message gets the default text.
 */
package com.company.product.services.core.progress;

/**
 * Thrown when work finds that it was asked to stop.
 */
public class ExecutionStoppedException extends Exception {

    public ExecutionStoppedException() {
        super("Execution stopped");
    }

    public ExecutionStoppedException(String message) {
        super(message == null ? "Execution stopped" : message);
    }
}
