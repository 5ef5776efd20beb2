/*
 * A GenericServiceException subtype, caught by handlers for the base class. Its constructors pass
 * message and cause through untouched and hold no fields.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware FolderService; it wraps whatever failed below it.
 */
public class FolderServiceException extends GenericServiceException {

	public FolderServiceException() {
		super();
	}

	public FolderServiceException(String message) {
		super(message);
	}

	public FolderServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public FolderServiceException(Throwable cause) {
		super(cause);
	}
}
