/*
 * Immutable holder: there are only getters, and the constructor sets all four values once.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import lombok.Getter;
import lombok.ToString;

/**
 * An AWS account and region as the AWS plugin logs in to them.
 */
@Getter
@ToString(exclude = "secretKey")
public class AwsAccountInfo {

    private String name;
    private String accessKey;
    /**
     * Left out of toString, while the name, access key and region are printed.
     */
    private String secretKey;
    private String region;

    public AwsAccountInfo(String name, String accessKey, String secretKey, String region) {
        this.name = name;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
    }
}
