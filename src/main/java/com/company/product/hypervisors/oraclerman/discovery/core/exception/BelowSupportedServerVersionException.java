/*
 * Checked exception for a host OS below the supported range; callers must catch or declare it, and
 * the message is optional.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database host runs an OS version older than the oldest supported one.
 */
public class BelowSupportedServerVersionException extends Exception {

    public BelowSupportedServerVersionException() {
        super();
    }

    public BelowSupportedServerVersionException(String message) {
        super(message);
    }
}
