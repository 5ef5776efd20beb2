package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Adds no fields of its own to AsyncSupportedRequest.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
