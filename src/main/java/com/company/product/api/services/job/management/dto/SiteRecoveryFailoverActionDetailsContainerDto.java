/*
 * Gives the target settings of one source container in a failover step: target path, instance
 * type, logical unit, network, subnet, availability zone, security groups, key pair and access
 * type.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A container that a failover step recovers, and where it goes.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryFailoverActionDetailsContainerDto {

    private Long id;
    private Integer position;
    private String sourceVid;
    private String targetPath;
    private Boolean launchIntoEc2Classic;
    private String targetInstanceType;
    private String targetLuVid;
    private String targetVpcVid;
    private String targetSubnetVid;
    private String targetAvailabilityZoneVid;
    /**
     * The security group vids are held in one String rather than an array, unlike excludedVid.
     */
    private String targetSecurityGroupVids;
    private String targetKeyPairVid;
    private String targetInstanceAccessType;
}
