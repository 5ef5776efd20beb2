/*
 * Signals that a database host runs an OS version above the supported range. It is a checked
 * exception, so callers must catch or declare it, and it can be created with or without a message.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database host runs an OS version newer than the newest supported one.
 */
public class AboveSupportedServerVersionException extends Exception {

    public AboveSupportedServerVersionException() {
        super();
    }

    public AboveSupportedServerVersionException(String message) {
        super(message);
    }
}
