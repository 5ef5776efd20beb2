/*
 * Extends GenericServiceException, so it is caught wherever that base type is caught. The four
 * constructors forward message and cause unchanged, and the class keeps no fields or behaviour.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware VmwareDiscoveryItemService; it wraps whatever failed below it.
 */
public class VmwareDiscoveryItemServiceException extends GenericServiceException {

	public VmwareDiscoveryItemServiceException() {
		super();
	}

	public VmwareDiscoveryItemServiceException(String message) {
		super(message);
	}

	public VmwareDiscoveryItemServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareDiscoveryItemServiceException(Throwable cause) {
		super(cause);
	}
}
