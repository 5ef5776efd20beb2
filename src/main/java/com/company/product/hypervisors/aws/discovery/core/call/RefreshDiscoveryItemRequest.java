/*
 * Built by the integration's refresh through copyTo and then setDiscoveryItem. The chained return
 * lets both steps happen in one expression.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to refresh the inventory of one AWS account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem discoveryItem;
}
