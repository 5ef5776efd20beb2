/*
 * Checked exception with an optional message and no cause, for a database whose reported version
 * gives no basis for support.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database did not report a version it can be supported by.
 */
public class DatabaseNotSupportedException extends Exception {

    public DatabaseNotSupportedException() {
        super();
    }

    public DatabaseNotSupportedException(String message) {
        super(message);
    }
}
