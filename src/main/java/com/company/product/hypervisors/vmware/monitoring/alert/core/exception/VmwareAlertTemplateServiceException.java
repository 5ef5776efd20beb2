/*
 * Wrapper for failures in the VMware alert services. The four constructors only forward to
 * GenericServiceException, and the alert code shown here uses the cause-only one.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware alert template service; it wraps whatever failed below it.
 */
public class VmwareAlertTemplateServiceException extends GenericServiceException {

	public VmwareAlertTemplateServiceException() {
		super();
	}

	public VmwareAlertTemplateServiceException(String message) {
		super(message);
	}

	public VmwareAlertTemplateServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareAlertTemplateServiceException(Throwable cause) {
		super(cause);
	}
}
