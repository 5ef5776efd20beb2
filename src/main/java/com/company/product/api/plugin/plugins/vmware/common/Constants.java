/*
 * Holds the VMware object type enum. The private constructor blocks instances, and TYPE implements
 * PluginConstants.PluginType, so its values fit wherever that type is expected.
 */
package com.company.product.api.plugin.plugins.vmware.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the VMware plugin.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * The VMware object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        VC,
        VM,
        DATACENTER,
        SNAPSHOT,
        ESX,
        CLUSTER,
        RESOURCE_POOL,
        FOLDER,
        NETWORK,
        DATASTORE,
        DATASTORE_CLUSTER,
        VDISK
    }
}
