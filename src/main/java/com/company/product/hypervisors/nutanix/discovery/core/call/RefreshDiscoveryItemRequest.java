/*
 * Request carrying one NutanixDiscoveryItem through a getter and a setter that returns this.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * There is no constructor taking the item, so discoveryItem stays null until setDiscoveryItem is
 * called.
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returning this lets the item be set in the same expression as new
     * RefreshDiscoveryItemRequest(), before the request is passed on.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    private NutanixDiscoveryItem discoveryItem;
}
