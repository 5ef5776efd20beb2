/*
 * Holds the vCloud plugin's type enum in a class that cannot be instantiated. Because the enum
 * implements PluginType, its values go wherever the framework takes that interface. Next to VM and
 * HOST it has director, org, vApp and VDC levels.
 */
package com.company.product.api.plugin.plugins.vcloud.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the vCloud plugin.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * The vCloud object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        VC,
        VM,
        DIRECTOR,
        HOST,
        ORG,
        VAPP,
        VAPP_NETWORK,
        VAPP_STORAGE,
        VDC,
        DATASTORE,
        VDC_NETWORK,
        VDC_STORAGE_PROFILE,
        VIRTUAL_DISK,
        VIRTUAL_NIC,
        SNAPSHOT
    }
}
