/*
 * Checked exception, so callers must catch or declare it; its four constructors hand a message, a
 * cause, both or neither straight to Exception without adding anything.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy;

/**
 * Thrown when deploying, upgrading or removing a VMware transporter appliance fails.
 */
public class VmwareTransporterDeploymentServiceException extends Exception {

	public VmwareTransporterDeploymentServiceException() {
		super();
	}

	public VmwareTransporterDeploymentServiceException(String message) {
		super(message);
	}

	public VmwareTransporterDeploymentServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareTransporterDeploymentServiceException(Throwable cause) {
		super(cause);
	}
}
