/*
 * Checked exception raised when the address of an existing discovery item now reaches a different
 * machine, with an optional message.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The address of an existing discovery item now reaches a different machine.
 */
public class DifferentPhysicalMachineException extends Exception {

    public DifferentPhysicalMachineException() {
        super();
    }

    public DifferentPhysicalMachineException(String message) {
        super(message);
    }
}
