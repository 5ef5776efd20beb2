package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to refresh every Backblaze discovery item.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
