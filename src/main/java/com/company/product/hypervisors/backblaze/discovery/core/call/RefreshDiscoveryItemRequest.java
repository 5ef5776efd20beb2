/*
 * Carries the single BackblazeDiscoveryItem to refresh, with the async and error options of
 * AsyncSupportedRequest. Lombok's chained setters return the request, so building one fits in a
 * single expression.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to refresh the inventory of one Backblaze account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private BackblazeDiscoveryItem discoveryItem;
}
