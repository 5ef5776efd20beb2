/*
 * Request to refresh one discovery item, and holds that item. It inherits from
 * AsyncSupportedRequest, and its chained Lombok setters return the request.
 */
package com.company.product.hypervisors.netapp.discovery.core.call;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private NetAppDiscoveryItem discoveryItem;
}
