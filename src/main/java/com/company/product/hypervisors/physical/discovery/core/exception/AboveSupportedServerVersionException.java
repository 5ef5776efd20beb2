/*
 * Checked exception signalling that a machine's OS version is newer than the newest supported one,
 * with an optional message.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The machine runs an OS version newer than the newest supported one.
 */
public class AboveSupportedServerVersionException extends Exception {

    public AboveSupportedServerVersionException() {
        super();
    }

    public AboveSupportedServerVersionException(String message) {
        super(message);
    }
}
