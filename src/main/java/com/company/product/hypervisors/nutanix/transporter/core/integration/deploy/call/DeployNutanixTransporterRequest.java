/*
 * Parameter object naming the TransporterHost to deploy and the ProgressListener that follows it;
 * Lombok generates its getters and no-argument constructor, and nothing here checks either field.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The transporter to deploy into its Nutanix cluster and where its progress goes. Setters chain
 * and every field stays null until it is set.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DeployNutanixTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;

}
