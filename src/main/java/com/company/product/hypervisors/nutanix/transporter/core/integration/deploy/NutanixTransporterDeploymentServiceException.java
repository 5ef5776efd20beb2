/*
 * Takes either a plain message or a cause to wrap and passes each straight to the matching
 * GenericServiceException constructor; it keeps no state of its own.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure to deploy, upgrade or remove a transporter VM in a Nutanix cluster; other failures are
 * wrapped in it.
 */
public class NutanixTransporterDeploymentServiceException extends GenericServiceException {

    public NutanixTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public NutanixTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
