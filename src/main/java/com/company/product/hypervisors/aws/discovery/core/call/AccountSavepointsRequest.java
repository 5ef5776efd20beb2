/*
 * Carries the account, AMI, replica and target instance type for one savepoint. Unlike the AMI and
 * instance requests, the region here is named by regionId rather than regionUuid.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to record the savepoint of a replica AMI, with the instance type a recovery from it gets.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountSavepointsRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem di;
    private String regionId;
    private Ami ami;
    private String replicaUuid;
    private String instanceType;
}
