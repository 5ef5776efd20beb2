/*
 * Holds the AWS plugin's enums in a class that cannot be instantiated.
 */
package com.company.product.api.plugin.plugins.aws.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the AWS plugin.
 */
public final class Constants {

    /**
     * Private, so no instance is ever made.
     */
    private Constants() {
    }

    /**
     * The AWS object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        INSTANCE,
        SNAPSHOT,
        VOLUME,
        AMI
    }

    /**
     * EBS volume types for the temporary volumes of a backup.
     */
    public enum EC2_VOLUME_TYPE {
        MAGNETIC,
        GP2_SSD,
        GP3_SSD
    }
}
