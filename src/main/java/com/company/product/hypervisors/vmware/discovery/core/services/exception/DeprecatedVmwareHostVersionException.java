/*
 * Checked, so it must be caught or declared by every caller it passes through. The constructors
 * forward message and cause to Exception and store nothing else.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs a deprecated vSphere version and the new item is not confirmed yet.
 */
public class DeprecatedVmwareHostVersionException extends Exception {

	public DeprecatedVmwareHostVersionException() {
		super();
	}

	public DeprecatedVmwareHostVersionException(String message) {
		super(message);
	}

	public DeprecatedVmwareHostVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public DeprecatedVmwareHostVersionException(Throwable cause) {
		super(cause);
	}
}
