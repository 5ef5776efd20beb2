/*
 * Gathers the option values a plugin job reads, as nested enums plus one numeric default.
 * Conversion to the product's options goes by constant name. Renaming a constant therefore breaks
 * that conversion for the value, and a new constant needs a product constant of the same name.
 */
package com.company.product.api.plugin.features.job;

/**
 * Constants of the plugin job feature. The enums that mirror product job options keep the same
 * constant names, since the two sides are converted into each other by name.
 */
public class JobConstants {

    /**
     * Folders that a file-level or NAS backup processes at once when the job does not set its own
     * count.
     */
    public static final int DEFAULT_CONCURRENT_FOLDERS_TO_PROCESS = 4;

    /**
     * A set of these values is what JobProgressListener.reportTransportModes reports, once for the
     * source side and once for the target side.
     */
    public enum TRANSPORT_MODE {AUTO, SAN, LAN, HOT_ADD}

    public enum NETWORK_ACCELERATION_MODE {NONE, AUTO, FAST, MEDIUM, BEST}

    public enum DIFF_TRACKING_MODE {NONE, HYPERVISOR, DOUBLE_CHECK, PROPRIETARY}

    /**
     * What the plugin does when the hypervisor's change tracking cannot be used: fail the run, or
     * fall back to the proprietary tracking.
     */
    public enum DIFF_TRACKING_FALLBACK_ACTION {FAIL, PROPRIETARY}

    public enum FULL_BACKUP_MODE {SYNTHETIC, ACTIVE}

    public enum RECOVERY_TYPE {SYNTHETIC, PRODUCTION}

    public enum BACKUP_ENCRYPTION {SOURCE_ENCRYPTION, TARGET_ENCRYPTION, SOURCE_RE_ENCRYPTION, TARGET_RE_ENCRYPTION}

    public enum PROXMOX_API_BEHAVIOR {NORMAL, SKIP, RUN_COMMAND_VIA_SSH}
}
