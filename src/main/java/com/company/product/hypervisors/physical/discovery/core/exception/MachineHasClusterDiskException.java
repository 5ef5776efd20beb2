/*
 * Checked exception signalling that the machine has a cluster disk while its discovery item is not
 * yet confirmed, with an optional message.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The machine has a cluster disk and the item is not confirmed yet.
 */
public class MachineHasClusterDiskException extends Exception {

    public MachineHasClusterDiskException() {
        super();
    }

    public MachineHasClusterDiskException(String message) {
        super(message);
    }
}
