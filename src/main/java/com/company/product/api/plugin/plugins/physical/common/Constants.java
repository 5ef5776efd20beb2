/*
 * Holds the physical machine object type enum; the class is final and its private constructor
 * means it is never instantiated.
 */
package com.company.product.api.plugin.plugins.physical.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the physical machine plugin.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * The physical machine object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        /**
         * The order of the constants fixes ordinal() and the order of values(), so reordering them
         * changes both.
         */
        PM,
        VOLUME,
        VOLUME_SNAPSHOT
    }
}
