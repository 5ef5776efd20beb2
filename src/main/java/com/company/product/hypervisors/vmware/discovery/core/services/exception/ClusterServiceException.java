/*
 * Extends GenericServiceException, so code catching that base type also catches this one. The four
 * constructors forward message and cause unchanged and add no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware ClusterService; it wraps whatever failed below it.
 */
public class ClusterServiceException extends GenericServiceException {

	public ClusterServiceException() {
		super();
	}

	public ClusterServiceException(String message) {
		super(message);
	}

	public ClusterServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClusterServiceException(Throwable cause) {
		super(cause);
	}
}
