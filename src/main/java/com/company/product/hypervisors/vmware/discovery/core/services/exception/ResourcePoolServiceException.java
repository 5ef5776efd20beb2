/*
 * Subtype of GenericServiceException, so catching the base class catches this too. Each of the
 * four constructors forwards its message and cause unchanged; the class holds no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware ResourcePoolService; it wraps whatever failed below it.
 */
public class ResourcePoolServiceException extends GenericServiceException {

	public ResourcePoolServiceException() {
		super();
	}

	public ResourcePoolServiceException(String message) {
		super(message);
	}

	public ResourcePoolServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResourcePoolServiceException(Throwable cause) {
		super(cause);
	}
}
