/*
 * Subtype of GenericServiceException, so a handler for the base class catches it too. Each
 * constructor passes its message and cause straight up and the class holds no state.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware VmwareDiscoveryService; it wraps whatever failed below it.
 */
public class VmwareDiscoveryServiceException extends GenericServiceException {

	public VmwareDiscoveryServiceException() {
		super();
	}

	public VmwareDiscoveryServiceException(String message) {
		super(message);
	}

	public VmwareDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareDiscoveryServiceException(Throwable cause) {
		super(cause);
	}
}
