/*
 * Because it extends GenericServiceException, handlers for the base type catch it as well. The
 * constructors pass message and cause through untouched; the class adds nothing.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware VirtualNicService; it wraps whatever failed below it.
 */
public class VirtualNicServiceException extends GenericServiceException {

	public VirtualNicServiceException() {
		super();
	}

	public VirtualNicServiceException(String message) {
		super(message);
	}

	public VirtualNicServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VirtualNicServiceException(Throwable cause) {
		super(cause);
	}
}
