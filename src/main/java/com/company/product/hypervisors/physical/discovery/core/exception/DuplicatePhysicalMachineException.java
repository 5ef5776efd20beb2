/*
 * Checked exception for a machine already known through another discovery item. It carries that
 * existing item so the caller can act on it, and it sets no message, so getMessage returns null.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

/**
 * The machine is already known through another discovery item, which this carries.
 */
public class DuplicatePhysicalMachineException extends Exception {

    private final PhysicalDiscoveryItem existingDi;

    public DuplicatePhysicalMachineException(PhysicalDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public PhysicalDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
