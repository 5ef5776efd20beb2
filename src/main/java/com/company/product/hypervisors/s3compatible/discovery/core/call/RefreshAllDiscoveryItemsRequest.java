package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to refresh every S3 compatible discovery item.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
