/*
 * Checked exception for an unsupported host OS; it carries an optional message and no cause.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database host runs an OS that is not supported.
 */
public class OsNotSupportedException extends Exception {

    public OsNotSupportedException() {
        super();
    }

    public OsNotSupportedException(String message) {
        super(message);
    }
}
