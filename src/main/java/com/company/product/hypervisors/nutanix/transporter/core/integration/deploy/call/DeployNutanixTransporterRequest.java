package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Setters return this so calls can be chained; with only the no-arg constructor, every field stays
 * null until it is set.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DeployNutanixTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private EntranceCredentials entranceCredentials;
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;

}
