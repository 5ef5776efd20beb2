/*
 * Carries the account, region, AMI id and replica needed to record one AMI. Lombok generates
 * getters and chained setters, so a request can be built in one expression.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to record the AMI with this id, made in the region for the replica with this uuid.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountAmiRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem di;
    private String regionUuid;
    private String amiId;
    private String replicaUuid;
}
