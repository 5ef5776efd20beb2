/*
 * Asks for one stored discovery item to be refreshed. Since the setter returns this, the request
 * can be built and handed on in one expression, e.g. new
 * RefreshDiscoveryItemRequest().setDiscoveryItem(item).
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * There is no constructor taking the item, so discoveryItem stays null until setDiscoveryItem is
 * called.
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    private VmwareDiscoveryItem discoveryItem;
}
