/*
 * Holds the Nutanix object type enum, which implements PluginConstants.PluginType so its values
 * can be passed wherever a plugin type is expected.
 */
package com.company.product.api.plugin.plugins.nutanix.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the Nutanix plugin.
 */
public final class Constants {

    /**
     * The private constructor keeps the class from being instantiated; it only groups constants.
     */
    private Constants() {
    }

    /**
     * The Nutanix object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        VM,
        HOST,
        SNAPSHOT,
        VDISK
    }
}
