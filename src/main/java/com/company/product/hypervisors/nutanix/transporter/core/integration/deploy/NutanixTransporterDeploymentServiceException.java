package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

public class NutanixTransporterDeploymentServiceException extends Exception {
    public NutanixTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
