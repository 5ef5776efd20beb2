/*
 * Plain Lombok holder with chained setters naming the AWS resources to delete when a deployed
 * transporter is removed, plus the account and region used to reach them.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What to remove from AWS when a deployed transporter goes: its EC2 instance, key pair and
 * security group, in the region of the account. A null name skips that resource.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveAwsDeploymentInfoRequest {
    private AwsDiscoveryItem di;
    private String regionId;
    private String instanceId;
    private String keyPairName;
    private String securityGroupName;
    /**
     * The group's id travels alongside its name.
     */
    private String securityGroupId;
}
