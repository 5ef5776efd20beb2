/*
 * Refresh request that extends AsyncSupportedRequest and holds a single discovery item, set once
 * in the constructor and read back through the generated getter.
 */
package com.company.product.hypervisors.nimble.discovery.core.dto;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;

@Getter
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private final HpeNimbleDiscoveryItem discoveryItem;
    public RefreshDiscoveryItemRequest(HpeNimbleDiscoveryItem item) {
        this.discoveryItem = item;
    }
}
