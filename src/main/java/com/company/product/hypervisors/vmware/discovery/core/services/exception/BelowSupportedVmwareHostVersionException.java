/*
 * Checked, so callers must catch or declare it. Each constructor hands its message and cause
 * straight to Exception, and the class keeps nothing of its own.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs a vSphere version below the lowest one that can be discovered.
 */
public class BelowSupportedVmwareHostVersionException extends Exception {

	public BelowSupportedVmwareHostVersionException() {
		super();
	}

	public BelowSupportedVmwareHostVersionException(String message) {
		super(message);
	}

	public BelowSupportedVmwareHostVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public BelowSupportedVmwareHostVersionException(Throwable cause) {
		super(cause);
	}
}
