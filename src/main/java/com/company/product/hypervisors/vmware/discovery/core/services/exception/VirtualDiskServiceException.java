/*
 * Extends GenericServiceException, so handlers for the base type also catch it. All four
 * constructors pass message and cause on unchanged and add no fields.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware VirtualDiskService; it wraps whatever failed below it.
 */
public class VirtualDiskServiceException extends GenericServiceException {

	public VirtualDiskServiceException() {
		super();
	}

	public VirtualDiskServiceException(String message) {
		super(message);
	}

	public VirtualDiskServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VirtualDiskServiceException(Throwable cause) {
		super(cause);
	}
}
