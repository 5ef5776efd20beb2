/*
 * Collects the settings for a transporter deployment: region, subnet, zone and EC2 instance ids,
 * VPC auto-configuration, platform, operation mode, inbound filter, instance type, SSH port and
 * user name.
 */
package com.company.product.api.hypervisors.aws.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AwsDeploymentInfoDto {

    /**
     * There are two modes, RUNNING_WHILE_REQUIRED and ALWAYS_RUNNING. A null operationMode means
     * none was chosen.
     */
    public enum OPERATION_MODE {
        RUNNING_WHILE_REQUIRED,
        ALWAYS_RUNNING
    }

    private Long regionId;

    private Long subnetId;

    private Long availabilityZoneId;

    private Boolean autoConfigureVpc;

    private Boolean isWindowsPlatform;

    private AwsDeploymentInfoDto.OPERATION_MODE operationMode;

    private String inboundFilter;

    private String instanceType;

    private Long ec2InstanceId;

    /**
     * This is a primitive int, so it is 0 until it is set.
     */
    private int sshPort;

    private String userName;
}
