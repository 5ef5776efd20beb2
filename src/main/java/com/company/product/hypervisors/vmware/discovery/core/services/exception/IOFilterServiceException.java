/*
 * Because it extends GenericServiceException, a catch of the base type takes it too. All four
 * constructors forward message and cause unchanged and keep no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware IOFilterService; it wraps whatever failed below it.
 */
public class IOFilterServiceException extends GenericServiceException {

	public IOFilterServiceException() {
		super();
	}

	public IOFilterServiceException(String message) {
		super(message);
	}

	public IOFilterServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public IOFilterServiceException(Throwable cause) {
		super(cause);
	}
}
