/*
 * Carries the cloud connection and the instance id that a volume-info lookup needs; both are set
 * through chained setters.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.util.AwsEc2Cloud;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reads the repository volumes attached to an EC2 instance.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVolumeInfoRequest {
    private AwsEc2Cloud cloud;
    private String instanceId;
}
