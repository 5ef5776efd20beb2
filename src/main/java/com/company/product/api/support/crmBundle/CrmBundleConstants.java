/*
 * Groups enums used by the CRM bundle classes: HV_TYPE keys their per-hypervisor maps, while
 * ORDER_TYPE and TRANSFER_TYPE label a bundle's metadata.
 */
package com.company.product.api.support.crmBundle;

/**
 * Constants of the CRM bundle. HV_TYPE mirrors CommonConstants.HvType, to which it is converted
 * by constant name.
 */
public final class CrmBundleConstants {

    /**
     * Private, so the holder is never instantiated.
     */
    private CrmBundleConstants() {
    }

    /**
     * The maps in InventoryInfo and ProductDeploymentInfo are keyed by these constants, so
     * renaming one changes the key under which every such map stores its entry.
     */
    public enum HV_TYPE {
        VMWARE,
        AWS,
        HYPERV,
        NONE,
        PHYSICAL,
        NUTANIX,
        OFFICE365,
        ORACLERMAN,
        HPE3PAR,
        VCLOUD,
        NAS,
        HPE_NIMBLE,
        AZURE,
        WASABI,
        BACKBLAZE,
        VMAGENT,
        S3_COMPATIBLE,
        NETAPP,
        PROXMOX
    }

    /**
     * INITIAL for the bundle sent on registration, LAST for the one sent on removal.
     */
    public enum ORDER_TYPE {
        INITIAL,
        LAST
    }

    /**
     * SERVER when the product sends the bundle itself, BROWSER when the user downloads it.
     */
    public enum TRANSFER_TYPE {
        SERVER,
        BROWSER
    }
}
