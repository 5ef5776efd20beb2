/*
 * Caught by any handler for GenericServiceException, which it extends. The constructors just
 * forward message and cause, and the class adds no fields or behaviour.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware DatastoreService; it wraps whatever failed below it.
 */
public class DatastoreServiceException extends GenericServiceException {

	public DatastoreServiceException() {
		super();
	}

	public DatastoreServiceException(String message) {
		super(message);
	}

	public DatastoreServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatastoreServiceException(Throwable cause) {
		super(cause);
	}
}
