/*
 * Checked exception signalling that the machine's OS belongs to another platform than the item's
 * type.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The machine runs an OS of another platform than the discovery item's type.
 */
public class WrongPlatformException extends Exception {

    public WrongPlatformException() {
        super();
    }

    public WrongPlatformException(String message) {
        super(message);
    }
}
