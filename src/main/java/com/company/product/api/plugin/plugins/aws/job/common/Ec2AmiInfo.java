/*
 * Immutable wrapper of one AMI id, printed by toString.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import lombok.Getter;
import lombok.ToString;

/**
 * An AMI that a replication writes to, by its id.
 */
@Getter
@ToString
public class Ec2AmiInfo {

    private String amiId;

    public Ec2AmiInfo(String amiId) {
        this.amiId = amiId;
    }
}
