/*
 * Maps physical model type constants to the plugin's type constants and back through two static
 * switches. It holds no state, and the private constructor keeps it from being instantiated.
 */
package com.company.product.hypervisors.physical.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

/**
 * Conversions between the physical machine model types and the types the physical plugin names.
 */
public class PhysicalPluginDtoHelperService {

    /**
     * Only the static methods are meant to be used, so no instance can be created.
     */
    private PhysicalPluginDtoHelperService() {
    }

    /**
     * Maps a physical model type to its plugin type. toPhysicalType is the inverse, so a constant
     * added to one switch must also be added to the other. Unlisted types throw
     * FeatureNotSupportedException.
     */
    public static PluginConstants.PluginType toPluginType(PhysicalConstants.TYPE type) {
        PluginConstants.PluginType result;

        // Switching on a null type throws NullPointerException before any case is tried.
        switch (type) {
            case PM:
                result = Constants.TYPE.PM;
                break;
            case PHYSICAL_VOLUME:
                result = Constants.TYPE.VOLUME;
                break;
            case PHYSICAL_VOLUME_SNAPSHOT:
                result = Constants.TYPE.VOLUME_SNAPSHOT;
                break;
            default:
                // Any constant added to PhysicalConstants.TYPE lands here until it is mapped.
                throw new FeatureNotSupportedException("unknown type " + type);
        }

        return result;
    }

    /**
     * Inverse of toPluginType(PhysicalConstants.TYPE).
     */
    public static HasTypeId toPhysicalType(Constants.TYPE type) {
        // The result is typed HasTypeId, though every branch returns a PhysicalConstants.TYPE
        // constant.
        HasTypeId result;

        switch (type) {
            case PM:
                result = PhysicalConstants.TYPE.PM;
                break;
            case VOLUME:
                result = PhysicalConstants.TYPE.PHYSICAL_VOLUME;
                break;
            case VOLUME_SNAPSHOT:
                result = PhysicalConstants.TYPE.PHYSICAL_VOLUME_SNAPSHOT;
                break;
            default:
                // Any constant added to Constants.TYPE lands here until it is mapped.
                throw new FeatureNotSupportedException("unknown type " + type);
        }

        return result;
    }
}
