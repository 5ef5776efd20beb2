/*
 * Names the single discovery item to refresh through a chained setter.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(ProxmoxDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * No constructor assigns this, so it stays null until setDiscoveryItem is called.
     */
    private ProxmoxDiscoveryItem discoveryItem;
}
