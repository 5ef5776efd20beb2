/*
 * Carries the inputs for detecting, or injecting, a transporter key on a host reached over SSH,
 * optionally through a proxy transporter host. Lombok generates getters, chainable setters and a
 * no-argument constructor.
 */
package com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DetectOrInjectProxmoxTransporterKeyRequest extends AsyncSupportedRequest {

    private String host;
    private EntranceCredentials entranceCredentials;
    private Integer sshPort;
    /**
     * Defaults to false, so a request only detects when the caller sets this.
     */
    private boolean detectOnly = false;
    private TransporterHost proxyTransporterHost;
    /**
     * Lombok names the accessors of this boolean isLinux() and setLinux(...), not isIsLinux().
     */
    private boolean isLinux;

}
