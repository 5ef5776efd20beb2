/*
 * Service exception for VMware metric monitoring; its four constructors pass the message and cause
 * straight to GenericServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware monitoring service; it wraps whatever failed below it.
 */
public class VmwareMonitoringServiceException extends GenericServiceException {

	public VmwareMonitoringServiceException() {
		super();
	}

	public VmwareMonitoringServiceException(String message) {
		super(message);
	}

	/**
	 * Use this form to keep the lower-level failure attached as the cause.
	 */
	public VmwareMonitoringServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareMonitoringServiceException(Throwable cause) {
		super(cause);
	}
}
