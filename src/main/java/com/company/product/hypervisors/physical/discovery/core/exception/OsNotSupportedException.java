/*
 * Checked exception signalling that the machine runs an unsupported OS, with an optional message.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The machine runs an OS that is not supported.
 */
public class OsNotSupportedException extends Exception {

    public OsNotSupportedException() {
        super();
    }

    public OsNotSupportedException(String message) {
        super(message);
    }
}
