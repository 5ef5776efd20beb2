/*
 * Request to refresh one HypervDiscoveryItem, held in a single field; everything else comes from
 * AsyncSupportedRequest.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * There is no constructor taking the item, so discoveryItem stays null until setDiscoveryItem is
 * called.
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    public HypervDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this so the item can be set inline while the request is built; a later call replaces
     * the earlier item.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    private HypervDiscoveryItem discoveryItem;
}
