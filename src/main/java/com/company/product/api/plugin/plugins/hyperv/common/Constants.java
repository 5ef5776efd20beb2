/*
 * Groups Hyper-V plugin constants. The private constructor blocks instances, and TYPE implements
 * PluginConstants.PluginType so its values fit where the plugin API expects a type.
 */
package com.company.product.api.plugin.plugins.hyperv.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the Hyper-V plugin.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * The Hyper-V object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        VM,
        HOST,
        REFERENCE_POINT,
        SNAPSHOT,
        VDISK
    }
}
