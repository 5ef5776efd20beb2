/*
 * Holds the fixed values for Proxmox support: the hypervisor type tag, the TYPE enum of inventory
 * object and virtual VM-state identifiers, VM kinds, weighted host identity attributes, database
 * table names, one-element type-name sets, identity attribute thresholds, a supported version
 * range and a lock refresh interval. TYPE converts between its string value and its constants, and
 * it derives a numeric type id from that string.
 */
package com.company.product.hypervisors.proxmox.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class ProxmoxConstants {

    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.PROXMOX;

    /**
     * Every constant's value is the same text as its constant name, so getValue, toString and
     * getTypeName all return the same string for a given constant.
     */
    public enum TYPE implements HasTypeId {

        // Inventory objects
        PROXMOX_DISCOVERY_ITEM("PROXMOX_DISCOVERY_ITEM"),
        PROXMOX_CLUSTER("PROXMOX_CLUSTER"),
        PROXMOX_VM("PROXMOX_VM"),
        PROXMOX_HOST("PROXMOX_HOST"),
        PROXMOX_STORAGE("PROXMOX_STORAGE"),
        PROXMOX_POOL("PROXMOX_POOL"),
        PROXMOX_DISK("PROXMOX_DISK"),
        PROXMOX_NIC("PROXMOX_NIC"),
        PROXMOX_SNAPSHOT("PROXMOX_SNAPSHOT"),
        PROXMOX_DIRTY_BITMAP("PROXMOX_DIRTY_BITMAP"),
        PROXMOX_OVERLAY_FILE("PROXMOX_OVERLAY_FILE"),
        PROXMOX_NETWORK("PROXMOX_NETWORK"),
        PROXMOX_BACKUP_OBJECT_PHY("PROXMOX_BACKUP_OBJECT_PHY"),

        // virtual states
        PROXMOX_VM_STATE_FROZEN("PROXMOX_VM_STATE_FROZEN"),
        PROXMOX_VM_STATE_LOCKED("PROXMOX_VM_STATE_LOCKED"),
        PROXMOX_VM_STATE_POWERED_ON("PROXMOX_VM_STATE_POWERED_ON"),
        ;

        String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        /**
         * This is an overload taking a String, not an override of Object.equals, so it only runs
         * when the argument's static type is String; it compares the stored value, e.g.
         * PROXMOX_VM.equals("PROXMOX_VM") is true.
         */
        public boolean equals(String val) {
            return this.value.equals(val);
        }

        /**
         * Scans the constants in declaration order and returns the first whose value matches; any
         * unknown text, and also null, falls through to a null result rather than an exception.
         */
        static public TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) return val;
            }
            return null;
        }

        /**
         * The id is the 32-bit String hash of the value widened to long, so it always lies in the
         * int range and may be negative; it depends only on the value text, so changing a value
         * changes its id.
         */
        @Override
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    public enum VM_TYPE {
        VM,
        TEMPLATE
    }

    /**
     * Each attribute carries two weights, the second read through getWeightIfHwUuidIsNotAvailable;
     * e.g. HOSTNAME counts 1 normally but 3 in that case, HW_UUID counts 2 in both, and VERSION
     * stays 1.
     */
    public enum PROXMOX_HOST_ATTR {

        HW_UUID(2, 2),
        HOSTNAME(1, 3),
        VERSION(1, 1);

        private int weight;
        private int weightIfHwUuidIsNotAvailable;

        PROXMOX_HOST_ATTR(int weight, int weightIfHwUuidIsNotAvailable) {
            this.weight = weight;
            this.weightIfHwUuidIsNotAvailable = weightIfHwUuidIsNotAvailable;
        }

        public int getWeightIfHwUuidIsNotAvailable() {
            return weightIfHwUuidIsNotAvailable;
        }

        public int getWeight() {
            return weight;
        }
    }

    // table names
    public static final String TABLE_DISCOVERY_ITEM = "proxmox_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "proxmox_DiscoveryItemsStateInfo";
    public static final String TABLE_CLUSTER = "proxmox_Clusters";
    public static final String TABLE_HOST = "proxmox_Hosts";
    public static final String TABLE_STORAGE = "proxmox_Storages";
    public static final String TABLE_STORAGE_HOST = "proxmox_StoragesHosts";
    public static final String TABLE_POOL = "proxmox_Pools";
    public static final String TABLE_VM = "proxmox_VirtualMachines";
    public static final String TABLE_VDISK = "proxmox_VirtualDisks";
    public static final String TABLE_VNIC = "proxmox_VirtualNics";
    public static final String TABLE_NETWORK = "proxmox_Networks";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "proxmox_RemoteNodesDeploymentInfo";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO_HOSTS = "proxmox_RemoteNodesDeploymentInfoHosts";
    public static final String TABLE_IP_ADDRESS = "proxmox_IpAddress";

    public static final String NKV_REC = "NKV_REC_";
    public static final String NKV_RB = "NKV_RB_";

    /**
     * Each set holds exactly one entry, the constant's name(), which here equals its value string.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(new String[]{TYPE.PROXMOX_DISCOVERY_ITEM.getTypeName()});
    public static final Set<String> VMS = CollectionUtils.set(new String[]{TYPE.PROXMOX_VM.getTypeName()});
    public static final Set<String> NICS = CollectionUtils.set(new String[]{TYPE.PROXMOX_NIC.getTypeName()});
    public static final Set<String> DISKS = CollectionUtils.set(new String[]{TYPE.PROXMOX_DISK.getTypeName()});
    public static final Set<String> STORAGES = CollectionUtils.set(new String[]{TYPE.PROXMOX_STORAGE.getTypeName()});
    public static final Set<String> NETWORKS = CollectionUtils.set(new String[]{TYPE.PROXMOX_NETWORK.getTypeName()});

    public static final String CDROM_DISK_TYPE = "cdrom";
    public static final int VM_IDENTITY_TOTAL_ATTRS = 8;
    public static final int VM_IDENTITY_MIN_ATTRS = 3;
    public static final int PROXMOX_HOST_IDENTITY_MIN_ATTRS = 2;
    /**
     * The maximum of 3 equals the number of PROXMOX_HOST_ATTR constants.
     */
    public static final int PROXMOX_HOST_IDENTITY_MAX_ATTRS = 3;

    public static final String MIN_SUPPORTED_VERSION = "8.0";
    public static final String MAX_SUPPORTED_VERSION = "8.2";

    public static final int TIMEOUT_LOCK_VM_REFRESH_INTERVAL = 5000;


}
