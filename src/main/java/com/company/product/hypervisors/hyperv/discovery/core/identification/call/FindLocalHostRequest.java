/*
 * Parameter object for HypervIdentificationService.findLocalHost. Its chained Lombok setters
 * return this, so a request can be built in one expression.
 */
package com.company.product.hypervisors.hyperv.discovery.core.identification.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;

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
    private HypervDiscoveryItem di;

    /**
     * When true, or when di is null, findLocalHost keeps hosts owned by any discovery item.
     */
    @Getter
    @Setter
    private boolean allowAlienDi;

    /**
     * Lombok names this boolean's getter isAllowAlienDi; this get-prefixed accessor returns the
     * same field alongside it.
     */
    public boolean getAllowAlienDi() {
        return allowAlienDi;
    }

}
