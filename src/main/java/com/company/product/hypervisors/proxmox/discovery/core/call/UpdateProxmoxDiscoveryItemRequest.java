/*
 * Reuses all of the create fields and adds the existing discovery item to change, plus a
 * confirmation flag.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

public class UpdateProxmoxDiscoveryItemRequest extends CreateProxmoxDiscoveryItemRequest {
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateProxmoxDiscoveryItemRequest setDiscoveryItem(ProxmoxDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * Call the setters declared here before any inherited setter, because the inherited ones
     * return the parent type and end the chain.
     */
    private ProxmoxDiscoveryItem discoveryItem;
    /**
     * Boxed Boolean, so it can be null, true or false; null is the value until setConfirmed is
     * called.
     */
    private Boolean confirmed;

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateProxmoxDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
