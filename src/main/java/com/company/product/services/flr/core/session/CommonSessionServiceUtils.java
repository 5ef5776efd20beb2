/*
 * Conversions the recovery session services share between the product's own constants and those of
 * the plugin API.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.services.core.annotations.N;

/**
 * What the recovery session services share.
 */
public final class CommonSessionServiceUtils {

    private CommonSessionServiceUtils() {
    }

    /**
     * The plugin's application type of the product's, value for value; null stays null.
     */
    public static FlrConstants.APP_TYPE convertApplicationType(@N com.company.product.services.flr.FlrConstants.APP_TYPE applicationType) {
        // Maps by constant name, so a product value with no plugin constant of the same name makes
        // valueOf throw IllegalArgumentException.
        return applicationType == null ? null : FlrConstants.APP_TYPE.valueOf(applicationType.name());
    }
}
