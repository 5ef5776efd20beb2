/*
 * Lombok holder with chained setters, filled as a launch goes; toString leaves out the private key
 * material.
 */
package com.company.product.hypervisors.aws.util.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a launch created: the key pair (with its private key), the security group and the
 * instance. It is filled step by step, so after a failure it tells what has to be removed.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "keyMaterial")
public class AwsProvisionResponse {
    private String keypairName;
    private String keyMaterial;
    private String securityGroupName;
    private String securityGroupId;
    private String instanceId;

    /**
     * Whether anything was created.
     */
    public boolean hasItems() {
        // Only the names and the instance id count: a response with just a security group id
        // reports no items.
        return keypairName != null || securityGroupName != null || instanceId != null;
    }
}
