package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Declares no fields; what it carries comes from AsyncSupportedRequest.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
