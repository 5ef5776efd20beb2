/*
 * Checked exception with the four usual constructors (none, message, message and cause, cause
 * only), so callers must catch it or declare it.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

public class CompatibilitySupportedVmwareHostVersionException extends Exception {
	public CompatibilitySupportedVmwareHostVersionException() {
	}

	public CompatibilitySupportedVmwareHostVersionException(String message) {
		super(message);
	}

	public CompatibilitySupportedVmwareHostVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public CompatibilitySupportedVmwareHostVersionException(Throwable cause) {
		super(cause);
	}
}
