/*
 * Extends GenericServiceException, so it is caught wherever that base type is. The constructors
 * forward message and cause and add no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware TagService; it wraps whatever failed below it.
 */
public class TagServiceException extends GenericServiceException {

	public TagServiceException() {
		super();
	}

	public TagServiceException(String message) {
		super(message);
	}

	public TagServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TagServiceException(Throwable cause) {
		super(cause);
	}
}
