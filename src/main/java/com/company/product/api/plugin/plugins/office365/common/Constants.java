/*
 * Holds the Microsoft 365 object type enum; the class is final and its private constructor keeps
 * it from being instantiated.
 */
package com.company.product.api.plugin.plugins.office365.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the Microsoft 365 plugin.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * The Microsoft 365 object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        /**
         * The order of these constants fixes ordinal() and the order of values().
         */
        EXCHANGE_MAILBOX,
        EXCHANGE_FOLDER
    }
}
