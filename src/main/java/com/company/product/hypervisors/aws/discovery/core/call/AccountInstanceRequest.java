/*
 * Carries the account, region and instance id needed to record one EC2 instance. Lombok generates
 * getters and chained setters, so the request is built in one expression.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to record the EC2 instance with this id, found in the region.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountInstanceRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem di;
    private String regionUuid;
    private String instanceId;
}
