/*
 * Async-capable request naming the single discovery item to refresh; Lombok chained setters let
 * callers build it fluently, as the integration does.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private Hpe3ParDiscoveryItem discoveryItem;
}
