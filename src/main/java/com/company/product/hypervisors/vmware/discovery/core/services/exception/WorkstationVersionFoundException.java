/*
 * A checked exception with no state of its own; its constructors forward message and cause
 * straight to Exception.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host is a VMware Workstation, which is not supported.
 */
public class WorkstationVersionFoundException extends Exception {

	public WorkstationVersionFoundException() {
		super();
	}

	public WorkstationVersionFoundException(String message) {
		super(message);
	}

	public WorkstationVersionFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkstationVersionFoundException(Throwable cause) {
		super(cause);
	}
}
