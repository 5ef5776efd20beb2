/*
 * Extends GenericServiceException, so handlers for that base type catch it as well. The
 * constructors pass message and cause on untouched and add no fields.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware NetworkService; it wraps whatever failed below it.
 */
public class NetworkServiceException extends GenericServiceException {

	public NetworkServiceException() {
		super();
	}

	public NetworkServiceException(String message) {
		super(message);
	}

	public NetworkServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetworkServiceException(Throwable cause) {
		super(cause);
	}
}
