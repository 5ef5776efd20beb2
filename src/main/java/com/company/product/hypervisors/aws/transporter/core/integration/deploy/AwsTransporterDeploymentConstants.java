/*
 * Holds the string constants used when deploying transporters on EC2: a tag key, network address
 * blocks and the default instance type.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

import com.company.product.hypervisors.aws.constants.AwsConstants;

/**
 * Constants of the deployment of transporters on EC2 instances.
 */
public final class AwsTransporterDeploymentConstants {

    /**
     * The key of the tag put on the VPC, subnet and other network items the product creates; the
     * discovery marks the VPCs and subnets carrying it as created by the product.
     */
    public static final String NAKIVO_CREATED_TAG = "Product.Created";

    /**
     * The address block of the VPC the product creates, which its single subnet spans.
     */
    public static final String PRODUCT_VPC_CIDR_BLOCK = "10.0.0.0/16";

    /**
     * Address ranges allowed in by default: all of them.
     */
    public static final String DEFAULT_INBOUND_FILTER = "0.0.0.0/0";

    /**
     * Taken unchanged from the HVM default in AwsConstants.
     */
    public static final String DEFAULT_INSTANCE_TYPE = AwsConstants.DEFAULT_HVM_INSTANCE_TYPE;

    /**
     * Private so the holder is never instantiated.
     */
    private AwsTransporterDeploymentConstants() {
    }
}
