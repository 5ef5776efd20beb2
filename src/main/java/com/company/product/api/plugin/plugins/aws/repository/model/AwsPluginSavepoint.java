/*
 * Adds to the common savepoint the EC2 details stored with it: virtualization and instance type,
 * the VPC and subnet with their CIDR blocks, the availability zone and the security groups. Lombok
 * supplies chained accessors and a toString with the parent's fields.
 */
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint of an EC2 instance backup as the plugin keeps it in a repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class AwsPluginSavepoint extends AbstractPluginSavepoint {

    private String virtualizationType;
    private String instanceType;
    private String vpcId;
    private String vpcCidrBlock;
    private String subnetId;
    private String subnetCidrBlock;
    private String availabilityZoneId;
    private List<String> securityGroupIds;
}
