/*
 * Plain Lombok holder with chained setters that carries the transporter host to deploy and its
 * progress listener to the deployment code.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to deploy the transporter on a new EC2 instance, or finish deploying it; the progress listener gets the progress and tells when to stop.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployAwsTransporterRequest {
    /**
     * The host being deployed; the request carries no other target.
     */
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
}
