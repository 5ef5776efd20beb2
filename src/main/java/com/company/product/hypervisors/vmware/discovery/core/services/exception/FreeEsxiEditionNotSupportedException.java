/*
 * Checked, so callers must catch or declare it. The constructors hand message and cause straight
 * to Exception and add nothing of their own.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * A free ESXi edition is not supported for this use.
 */
public class FreeEsxiEditionNotSupportedException extends Exception {

	public FreeEsxiEditionNotSupportedException() {
		super();
	}

	public FreeEsxiEditionNotSupportedException(String message) {
		super(message);
	}

	public FreeEsxiEditionNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public FreeEsxiEditionNotSupportedException(Throwable cause) {
		super(cause);
	}
}
