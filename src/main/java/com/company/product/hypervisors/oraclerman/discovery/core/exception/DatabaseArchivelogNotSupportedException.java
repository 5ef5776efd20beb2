/*
 * Checked exception for a database outside ARCHIVELOG mode; being a plain Exception subclass, it
 * must be caught or declared, and its message is optional.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database does not run in ARCHIVELOG mode, which the backup needs.
 */
public class DatabaseArchivelogNotSupportedException extends Exception {

    public DatabaseArchivelogNotSupportedException() {
        super();
    }

    public DatabaseArchivelogNotSupportedException(String message) {
        super(message);
    }
}
