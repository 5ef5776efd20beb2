/*
 * Checked exception raised for a database version above the supported range; callers must catch or
 * declare it, and a message is optional.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database version is newer than the newest supported one.
 */
public class DatabaseAboveSupportedVersionException extends Exception {

    public DatabaseAboveSupportedVersionException() {
        super();
    }

    public DatabaseAboveSupportedVersionException(String message) {
        super(message);
    }
}
