/*
 * A checked exception, so every method it passes through must declare it. The four constructors
 * only forward message and cause to Exception and add no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs a vSphere version above the supported range and the item is not confirmed yet.
 */
public class AboveSupportedVmwareHostVersionException extends Exception {

	public AboveSupportedVmwareHostVersionException() {
		super();
	}

	public AboveSupportedVmwareHostVersionException(String message) {
		super(message);
	}

	public AboveSupportedVmwareHostVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public AboveSupportedVmwareHostVersionException(Throwable cause) {
		super(cause);
	}
}
