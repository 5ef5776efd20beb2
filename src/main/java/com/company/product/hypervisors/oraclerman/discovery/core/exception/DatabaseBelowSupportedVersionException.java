/*
 * Checked exception for a database version below the supported range; callers must catch or
 * declare it, and the message is optional.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database version is older than the oldest supported one.
 */
public class DatabaseBelowSupportedVersionException extends Exception {

    public DatabaseBelowSupportedVersionException() {
        super();
    }

    public DatabaseBelowSupportedVersionException(String message) {
        super(message);
    }
}
