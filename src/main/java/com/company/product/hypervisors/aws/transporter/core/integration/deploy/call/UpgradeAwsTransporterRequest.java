/*
 * Plain Lombok holder with chained setters carrying the transporter host to upgrade and the
 * listener for its progress.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to upgrade the transporter installed on its EC2 instance; the progress listener gets the progress and tells when to stop.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpgradeAwsTransporterRequest {
    /**
     * The host whose installed transporter is upgraded; nothing else names the target.
     */
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
}
