/*
 * Service exception for VMware monitoring reports; its four constructors pass the message and
 * cause straight to GenericServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware monitoring report service; it wraps whatever failed below it.
 */
public class VmwareMonitoringReportServiceException extends GenericServiceException {

	public VmwareMonitoringReportServiceException() {
		super();
	}

	public VmwareMonitoringReportServiceException(String message) {
		super(message);
	}

	/**
	 * Use this form to keep the lower-level failure attached as the cause.
	 */
	public VmwareMonitoringReportServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareMonitoringReportServiceException(Throwable cause) {
		super(cause);
	}
}
