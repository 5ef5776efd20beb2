/*
 * Holds only nested enums and a marker interface, so the class itself is never instantiated.
 * HV_TYPE and SAVEPOINT_PROTECTED_POLICY are converted to their counterparts by constant name.
 * Renaming or removing one of their constants therefore breaks that conversion, while adding a new
 * name leaves existing conversions working.
 */
package com.company.product.api.plugin.factory;

/**
 * Constants shared by the program and its plugins: the plugin types a PluginFactory creates, the
 * hypervisor and job types the plugins are told about, and the plugin's own resource types.
 */
public final class PluginConstants {

    private PluginConstants() {
    }

    /**
     * Marker of the object types that a plugin reports (each plugin's Constants.TYPE and TYPE
     * below implement it).
     */
    public interface PluginType {
    }

    /**
     * The plugins that a PluginFactory can create.
     */
    public enum PLUGIN_TYPE {
        UNIVERSAL,
        VMWARE,
        AWS,
        HYPERV,
        PHYSICAL,
        NUTANIX,
        OFFICE365,
        VCLOUD,
        NAS,
        PROXMOX
    }

    /**
     * Hypervisor type of a backup object; the names match CommonConstants.HvType, since the two are
     * converted into each other by name.
     */
    public enum HV_TYPE {
        /**
         * Every name here must also exist in CommonConstants.HvType, because conversion by name
         * fails for a name missing on either side.
         */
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
     * The kind of job a plugin runs or cleans up after.
     */
    public enum JOB_TYPE {
        BACKUP,
        REPLICATION,
        RECOVERY_BACKUP,
        RECOVERY_VM,
        BACKUP_COPY,
        FILE_LEVEL,
        FLASH_BOOT
    }

    /**
     * Retention of a savepoint; the names match Savepoint.PROTECTED_POLICY, since the two are
     * converted into each other by name.
     */
    public enum SAVEPOINT_PROTECTED_POLICY {
        USE_JOB_RETENTION,
        KEEP_FOREVER,
        PROTECT_UNTIL
    }

    /**
     * Resource types that belong to no hypervisor.
     */
    public enum TYPE implements PluginType {
        /**
         * These constants implement PluginType, so they can be reported alongside each plugin's
         * own type constants.
         */
        PENDING_TRANSPORTER_REQUEST,
        UNCOMMITTED_BACKUP_OBJECT,
        UNCOMMITTED_SAVEPOINT,
        UNRELEASE_SAVEPOINT
    }
}
