/*
 * A checked exception that carries only the usual message and cause, which its four constructors
 * pass straight to Exception.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The edited item now points at an ESXi host where a vCenter was, or at another host than before.
 */
public class DifferentEsxException extends Exception {

	public DifferentEsxException() {
		super();
	}

	public DifferentEsxException(String message) {
		super(message);
	}

	public DifferentEsxException(String message, Throwable cause) {
		super(message, cause);
	}

	public DifferentEsxException(Throwable cause) {
		super(cause);
	}
}
