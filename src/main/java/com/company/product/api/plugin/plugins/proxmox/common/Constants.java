/*
 * Holds the type enum of the Proxmox plugin. The private constructor stops the holder class from
 * being instantiated. Because the enum implements PluginType, its values can be passed wherever
 * the plugin framework takes that interface.
 */
package com.company.product.api.plugin.plugins.proxmox.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the Proxmox plugin.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * The Proxmox object types that the plugin reports.
     */
    public enum TYPE implements PluginConstants.PluginType {
        HOST,
        VM,
        VM_STATE_FROZEN,
        VM_STATE_LOCKED,
        VM_STATE_POWERED_ON,
        VDISK,
        OVERLAY_FILE,
        DIRTY_BITMAP,
        SNAPSHOT
    }
}
