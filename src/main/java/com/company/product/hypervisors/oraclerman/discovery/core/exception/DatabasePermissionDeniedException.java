/*
 * Checked exception for missing database privileges; no constructor takes a cause, so the
 * underlying error survives only in the message text.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database account lacks the privileges the command needs (ORA-01031).
 */
public class DatabasePermissionDeniedException extends Exception {

    public DatabasePermissionDeniedException() {
        super();
    }

    public DatabasePermissionDeniedException(String message) {
        super(message);
    }
}
