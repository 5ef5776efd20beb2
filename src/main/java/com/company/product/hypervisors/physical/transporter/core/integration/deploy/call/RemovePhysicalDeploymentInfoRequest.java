/*
 * Request bean built with Lombok chainable setters; host, credentials, port and proxy default to
 * null, while the primitive linux flag defaults to false, so a caller must set it for a Linux
 * machine.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Uninstalls the transporter from a physical machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemovePhysicalDeploymentInfoRequest {

    private String host;
    private EntranceCredentials entranceCredentials;
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;
    private boolean linux;
}
