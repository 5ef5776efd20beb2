/*
 * Request to refresh one PhysicalDiscoveryItem; it adds that item to what AsyncSupportedRequest
 * already carries.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private PhysicalDiscoveryItem discoveryItem;

    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this, so the item can be set inline while the request is built.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
