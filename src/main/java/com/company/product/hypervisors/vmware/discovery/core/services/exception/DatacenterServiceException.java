/*
 * A GenericServiceException subtype, so a handler for the base class catches it too. Its
 * constructors pass message and cause on untouched and hold no fields.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware DatacenterService; it wraps whatever failed below it.
 */
public class DatacenterServiceException extends GenericServiceException {

	public DatacenterServiceException() {
		super();
	}

	public DatacenterServiceException(String message) {
		super(message);
	}

	public DatacenterServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatacenterServiceException(Throwable cause) {
		super(cause);
	}
}
