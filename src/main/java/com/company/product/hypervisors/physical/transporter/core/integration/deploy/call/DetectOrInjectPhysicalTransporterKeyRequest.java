/*
 * Request bean with Lombok chainable setters; both flags are primitive booleans that read false
 * when unset, so by default the host counts as non-Linux and a key may be injected.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Detects the pre-shared key of the transporter on a physical machine, or injects one unless detectOnly is set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOrInjectPhysicalTransporterKeyRequest {

    private String host;
    private EntranceCredentials entranceCredentials;
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;
    private boolean linux;
    private boolean detectOnly;
}
