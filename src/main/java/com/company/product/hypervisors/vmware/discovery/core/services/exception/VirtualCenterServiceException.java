/*
 * VirtualCenterService builds it with the cause constructor around any Throwable, so the original
 * failure is found through getCause. Being a GenericServiceException, it is caught by handlers of
 * that base type.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware VirtualCenterService; it wraps whatever failed below it.
 */
public class VirtualCenterServiceException extends GenericServiceException {

	public VirtualCenterServiceException() {
		super();
	}

	public VirtualCenterServiceException(String message) {
		super(message);
	}

	public VirtualCenterServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VirtualCenterServiceException(Throwable cause) {
		super(cause);
	}
}
