package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Identifies the target by host string, not by TransporterHost. Setters chain, and the SSH port
 * and proxy stay null unless set.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class RemoveNutanixDeploymentInfoRequest {

    private String host;
    private Integer sshPort;
    private EntranceCredentials entranceCredentials;
    private TransporterHost proxyTransporterHost;

}
