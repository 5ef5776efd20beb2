package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to refresh every Azure discovery item.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
