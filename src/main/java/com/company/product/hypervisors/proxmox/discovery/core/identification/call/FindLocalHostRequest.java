/*
 * A chainable request bean carrying a host identity, a discovery item and a flag for a local-host
 * lookup; Lombok generates getters and setters, and each setter returns the request.
 */
package com.company.product.hypervisors.proxmox.discovery.core.identification.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class FindLocalHostRequest {

    @Getter
    @Setter
    private HostIdentityInfo identity;

    @Getter
    @Setter
    private ProxmoxDiscoveryItem di;

    @Getter
    @Setter
    private boolean allowAlienDi;

    /**
     * This getter is written by hand with a get prefix, whereas Lombok names a boolean getter with
     * an is prefix by default.
     */
    public boolean getAllowAlienDi() {
        return allowAlienDi;
    }

}
