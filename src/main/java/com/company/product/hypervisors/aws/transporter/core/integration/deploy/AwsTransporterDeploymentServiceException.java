/*
 * Checked service exception for the deployment service, built either from a message of its own or
 * from a wrapped cause.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure to deploy, upgrade or remove a transporter on an EC2 instance.
 */
public class AwsTransporterDeploymentServiceException extends GenericServiceException {

    public AwsTransporterDeploymentServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as its cause.
     */
    public AwsTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
