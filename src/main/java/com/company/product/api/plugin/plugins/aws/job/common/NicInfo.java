/*
 * A mutable chained bean with one entry per interface of the recovered instance.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A network interface of a recovered EC2 instance: the interface it is made from, and its subnet
 * or availability zone, security groups and primary address.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class NicInfo {

    private String networkInterfaceId;
    private String subnetId;
    /**
     * A list of ids, unlike the single String that NicMetadata keeps.
     */
    private List<String> securityGroupIds;
    private String availabilityZoneId;
    private String primaryIp;
}
