/*
 * Failure type for deploying, upgrading or removing the transporter of a physical machine; the
 * constructors hand the message and cause straight to GenericServiceException, and the class adds
 * no fields of its own.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of deploying, upgrading or removing the transporter of a physical machine.
 */
public class PhysicalTransporterDeploymentServiceException extends GenericServiceException {

    public PhysicalTransporterDeploymentServiceException() {
        super();
    }

    public PhysicalTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
