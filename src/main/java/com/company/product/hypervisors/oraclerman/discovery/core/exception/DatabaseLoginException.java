/*
 * Checked exception for a rejected database login; it carries only an optional message and no
 * cause.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database refused the database account (ORA-01017).
 */
public class DatabaseLoginException extends Exception {

    public DatabaseLoginException() {
        super();
    }

    public DatabaseLoginException(String message) {
        super(message);
    }
}
