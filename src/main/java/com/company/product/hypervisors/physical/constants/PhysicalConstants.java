/*
 * Holds shared constants for physical machines: inventory type identifiers, table names, session
 * timing values, strings ending in "=" and byte-size thresholds. The TYPE enum supplies the type
 * names and numeric type ids. The single-element type-name sets are built from those names, and
 * two small enums list machine kinds and operation outcomes.
 */
package com.company.product.hypervisors.physical.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public final class PhysicalConstants {

    public static final String PHYSICAL_WINDOWS_SERVER_2019_VERSION_PREFIX = "10.0";
    public static final String PHYSICAL_WINDOWS_SERVER_2012_VERSION_PREFIX = "6.2";
    /**
     * Windows Server 2012 and Windows 8 share the value "6.2", so matching on this prefix alone
     * cannot tell the two apart.
     */
    public static final String PHYSICAL_WINDOWS_8_VERSION_PREFIX = "6.2";

    /**
     * Each set holds one element, the constant's name from getTypeName. For every TYPE constant
     * that name is identical to its value string.
     */
    public static final Set<String> PHYSICAL_DISKS = CollectionUtils.set(TYPE.PHYSICAL_DISK.getTypeName());
    public static final Set<String> PHYSICAL_VOLUMES = CollectionUtils.set(TYPE.PHYSICAL_VOLUME.getTypeName());
    public static final Set<String> PHYSICAL_NICS = CollectionUtils.set(TYPE.PHYSICAL_NIC.getTypeName());
    public static final Set<String> PMS = CollectionUtils.set(TYPE.PM.getTypeName());
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeName());

    public final static String TABLE_DISCOVERY_ITEM = "physical_DiscoveryItems";
    public final static String TABLE_DISCOVERY_ITEM_STATE = "physical_DiscoveryItemsStateInfo";
    public final static String TABLE_MACHINE = "physical_Machines";
    public final static String TABLE_DISK = "physical_Disks";
    public final static String TABLE_VOLUME = "physical_Volumes";
    public final static String TABLE_NIC = "physical_Nics";
    public final static String TABLE_CPU = "physical_Cpus";
    public final static String TABLE_MACHINE_GROUP = "physical_MachineGroups";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "physical_RemoteNodesDeploymentInfo";
    public static final String TABLE_DISKS_VOLUMES = "physical_DisksVolumes";
    public static final String TABLE_IP_ADDRESS = "physical_IpAddress";
    public static final String TABLE_VIDEO_ADAPTER = "physical_Video_Adapter";

    public final static String BMR = "BMR";

    public final static int TIMEOUT_BMR_SESSION_EPHEMERAL_TTL = 10;

    public final static int BMR_STOP_SLEEP_TIME = 5000;

    // PHYSICAL
    public static String LINE_SEPARATOR = "\n";

    /**
     * These strings and the two offsets below are public and non-final, so any code can reassign
     * them at runtime.
     */
    public static String HOST = "Director address=";
    public static String PORT = "Port=";
    public static String IMAGE_CHECKSUM = "IsoChecksum=";
    public static String PATCH = "Patch=";
    public static String PATCH_ON = "1";
    public static String PATCH_OFF = "0";
    public static long IMAGE_DIRECTOR_IP_OFFSET = 432128L;
    public static long IMAGE_DIRECTOR_PORT_OFFSET = 432144L;
    /**
     * Holds the same value as WINDOWS_MIN_FREE_SPACE_BYTES, but the two are declared separately,
     * so changing one leaves the other as it is.
     */
    public static final long BMR_MIN_BOOTABLE_DEVICE_SIZE = 7516192768L;

    public static final Long WINDOWS_MIN_FREE_SPACE_BYTES = 7516192768L; // 7GB

    /**
     * Each constant's value string is identical to its name, so toString, getValue and getTypeName
     * all return the same text.
     */
    public enum TYPE implements HasTypeId {

        PM("PM"),
        PHYSICAL_NIC("PHYSICAL_NIC"),
        PHYSICAL_DISK("PHYSICAL_DISK"),
        PHYSICAL_VOLUME("PHYSICAL_VOLUME"),
        PHYSICAL_CPU("PHYSICAL_CPU"),
        PHYSICAL_VIDEO_ADAPTER("PHYSICAL_VIDEO_ADAPTER"),
        PHYSICAL_DISCOVERY_ITEM("PHYSICAL_DISCOVERY_ITEM"),
        PHYSICAL_MACHINE_GROUP("PHYSICAL_MACHINE_GROUP"),
        PHYSICAL_VOLUME_SNAPSHOT("PHYSICAL_VOLUME_SNAPSHOT"),
        PHYSICAL_BACKUP_OBJECT_PHY("PHYSICAL_BACKUP_OBJECT_PHY"),
        PHYSICAL_FILE_LEVEL_BACKUP_OBJECT_PHY("PHYSICAL_FILE_LEVEL_BACKUP_OBJECT_PHY")

        ;

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Overloads Object.equals rather than overriding it, and compares only the value string. A
         * call with an Object-typed argument uses the enum's identity equality instead.
         */
        public boolean equals(String val) {
            return this.value.equals(val);
        }

        /**
         * Scans every constant in turn. An unknown value or null returns null rather than
         * throwing.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // String.hashCode is fixed by the Java library, so the id is the same on every run. It
            // may be negative, and two distinct values can share an id.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }

    }

    public static enum PM_TYPE {
        PM_SERVER,
        PM_WORKSTATION
    }

    public static enum OPERATION_STATUS {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED
    }

}
