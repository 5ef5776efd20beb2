/*
 * Names the NAS discovery item to refresh, on top of what AsyncSupportedRequest carries. Its
 * setter returns the request for chaining.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private NasDiscoveryItem discoveryItem;
}
