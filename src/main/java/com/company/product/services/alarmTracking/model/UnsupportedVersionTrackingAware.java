package com.company.product.services.alarmTracking.model;

import com.company.product.services.core.model.Identifiable;

/**
 * Implemented by items that can raise version alarms. By default an item has no compatibility
 * support and no compatibility version.
 */
public interface UnsupportedVersionTrackingAware extends Identifiable {

    boolean isUnsupported();

    default boolean isCompatibilitySupported() {
        return false;
    }
    default String getCompatibilitySupportedVersion() {
        return null;
    }

    /**
     * Define key for tracking entity
     */
    String getTrackingKey();

    /**
     * Define case when tracking should be done for child item
     */
    boolean hasChildItem();
}
