/*
 * Because it extends GenericServiceException, any catch of that base type also takes it. All four
 * constructors pass message and cause upward unchanged and keep nothing else.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware DatastoreClusterService; it wraps whatever failed below it.
 */
public class DatastoreClusterServiceException extends GenericServiceException {

	public DatastoreClusterServiceException() {
		super();
	}

	public DatastoreClusterServiceException(String message) {
		super(message);
	}

	public DatastoreClusterServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatastoreClusterServiceException(Throwable cause) {
		super(cause);
	}
}
