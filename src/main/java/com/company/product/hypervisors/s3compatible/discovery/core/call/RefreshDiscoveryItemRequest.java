/*
 * Names the S3CompatibleDiscoveryItem to refresh. It inherits whatever AsyncSupportedRequest
 * carries, and its setter returns the request for chaining.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request specifying the discovery item to be refreshed
 *
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private S3CompatibleDiscoveryItem discoveryItem;
}
