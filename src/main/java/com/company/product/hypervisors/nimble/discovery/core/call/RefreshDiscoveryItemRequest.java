/*
 * Wraps one discovery item in a request type extending AsyncSupportedRequest, for refreshing that
 * item; the item is fixed at construction and exposed only through a getter.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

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
