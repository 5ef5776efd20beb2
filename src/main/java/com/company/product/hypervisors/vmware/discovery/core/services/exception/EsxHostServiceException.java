/*
 * Extends GenericServiceException, so it is caught wherever that base type is. The four
 * constructors forward message and cause unchanged and add no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware EsxHostService; it wraps whatever failed below it.
 */
public class EsxHostServiceException extends GenericServiceException {

	public EsxHostServiceException() {
		super();
	}

	public EsxHostServiceException(String message) {
		super(message);
	}

	public EsxHostServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public EsxHostServiceException(Throwable cause) {
		super(cause);
	}
}
