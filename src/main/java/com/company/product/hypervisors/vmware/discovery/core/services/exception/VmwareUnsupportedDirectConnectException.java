/*
 * Checked, so every caller must catch or declare it. The four constructors just forward message
 * and cause to Exception and add no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host cannot be added through a direct-connect transporter.
 */
public class VmwareUnsupportedDirectConnectException extends Exception {

	public VmwareUnsupportedDirectConnectException() {
		super();
	}

	public VmwareUnsupportedDirectConnectException(String message) {
		super(message);
	}

	public VmwareUnsupportedDirectConnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareUnsupportedDirectConnectException(Throwable cause) {
		super(cause);
	}
}
