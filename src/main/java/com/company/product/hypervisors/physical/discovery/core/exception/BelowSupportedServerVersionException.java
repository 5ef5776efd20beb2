/*
 * Checked exception signalling that a machine's OS version is older than the oldest supported one,
 * with an optional message.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The machine runs an OS version older than the oldest supported one.
 */
public class BelowSupportedServerVersionException extends Exception {

    public BelowSupportedServerVersionException() {
        super();
    }

    public BelowSupportedServerVersionException(String message) {
        super(message);
    }
}
