/*
 * Checked exception with an optional message and no other state; any method that throws it must
 * declare it.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

/**
 * The vSphere entity found under a stored managed object id is not the item that was stored
 * with it, so the stored item counts as not found.
 */
public class InvalidItemDetected extends Exception {

	public InvalidItemDetected() {
		super();
	}

	public InvalidItemDetected(String message) {
		super(message);
	}
}
