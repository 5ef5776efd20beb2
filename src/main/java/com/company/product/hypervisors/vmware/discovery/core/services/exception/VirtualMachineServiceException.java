/*
 * A GenericServiceException subtype, so any catch of that base type takes it too. Its four
 * constructors forward message and cause unchanged and hold no state of their own.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware VirtualMachineService; it wraps whatever failed below it.
 */
public class VirtualMachineServiceException extends GenericServiceException {

	public VirtualMachineServiceException() {
		super();
	}

	public VirtualMachineServiceException(String message) {
		super(message);
	}

	public VirtualMachineServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VirtualMachineServiceException(Throwable cause) {
		super(cause);
	}
}
