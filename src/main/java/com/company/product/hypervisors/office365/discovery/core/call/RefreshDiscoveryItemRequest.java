/*
 * Names the single discovery item to refresh, on top of whatever the asynchronous request base
 * already carries.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of one Microsoft 365 discovery item.
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private Office365DiscoveryItem discoveryItem;

    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns the request itself, so the item can be set and the request passed on in one
     * expression.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
