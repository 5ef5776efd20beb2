/*
 * A checked exception with no state of its own; its four constructors just forward message and
 * cause to Exception.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The edited item now points at a vCenter where an ESXi host was, or at another vCenter than before.
 */
public class DifferentVcException extends Exception {

	public DifferentVcException() {
		super();
	}

	public DifferentVcException(String message) {
		super(message);
	}

	public DifferentVcException(String message, Throwable cause) {
		super(message, cause);
	}

	public DifferentVcException(Throwable cause) {
		super(cause);
	}
}
