package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to refresh every AWS discovery item.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
