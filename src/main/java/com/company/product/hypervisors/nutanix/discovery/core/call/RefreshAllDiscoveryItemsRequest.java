package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Declares no fields; anything it carries comes from AsyncSupportedRequest.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
