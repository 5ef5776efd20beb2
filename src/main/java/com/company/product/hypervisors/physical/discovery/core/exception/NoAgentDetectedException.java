/*
 * Checked exception for an item set to use an existing agent when no agent was found on the
 * machine.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The item is set to use an existing agent but no agent was found on the machine.
 */
public class NoAgentDetectedException extends Exception {

    public NoAgentDetectedException() {
        super();
    }

    public NoAgentDetectedException(String message) {
        super(message);
    }
}
