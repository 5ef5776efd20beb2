package com.company.product.api.plugin.features.exportbackup;

/**
 * Constants of the plugin backup export feature.
 */
public class ExportBackupConstants {

    /**
     * The disk image format a backup is exported to.
     */
    public enum EXPORT_FORMAT {VMDK, VHD, VHDX}
}
