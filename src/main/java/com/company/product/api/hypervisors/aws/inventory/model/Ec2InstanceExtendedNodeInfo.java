/*
 * Holds the detail of an EC2 instance node: disks as VolumeNodeDto, NICs, size, types, and the
 * VPC, subnet, availability zone, security groups, region and key pair it uses.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.SavepointNicNode;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Ec2InstanceExtendedNodeInfo {

    private VolumeNodeDto[] disks;

    private Long size;

    private SavepointNicNode[] nics;

    private String virtualizationType;

    private String instanceType;

    private String vpcId;

    private String vpcCidrBlock;

    private String subnetId;

    private String subnetCidrBlock;

    private String availabilityZoneId;

    /**
     * Unlike the single id strings, this is a list. No constructor fills it, so it stays null
     * until it is set.
     */
    private List<String> securityGroupIds;

    private String regionVid;

    private String keyPairName;

    public Ec2InstanceExtendedNodeInfo() {
    }

    /**
     * Sets only the region vid and key pair name; every other field starts null.
     */
    public Ec2InstanceExtendedNodeInfo(String regionVid, String keyPairName) {
        this.regionVid = regionVid;
        this.keyPairName = keyPairName;
    }
}
