/*
 * Gathers the static values that vCloud discovery code shares: API version bounds, database table
 * names, ESX object type strings, disk and edition markers, and a map from ESX version to hardware
 * version. The TYPE enum links each discovery model class to a type identifier in both directions.
 * The type-name sets below it are built from TYPE.getTypeName, so they hold enum constant names.
 * VAPP_VM_STATUS pairs numeric status codes with string keys and decides from a key whether a VM
 * counts as running.
 */
package com.company.product.hypervisors.vcloud.constants;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappStorage;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

/**
 * Holds only static fields and nested enums, so callers read its members directly and never need
 * an instance.
 */
public class VcloudConstants {

    public static final String MINIMUM_VCLOUD_API_VERSION = "35.0";
    public static final String MAXIMUM_VCLOUD_API_VERSION = "39.0";
    public static final String TABLE_DISCOVERY_ITEM = "vcloud_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "vcloud_DiscoveryItemsStateInfo";
    public static final String TABLE_VCLOUD_DIRECTOR = "vcloud_Directors";
    public static final String TABLE_VIRTUAL_CENTER = "vcloud_VirtualCenters";
    public static final String TABLE_HOST = "vcloud_Hosts";
    public static final String TABLE_DATASTORE = "vcloud_Datastores";
    public static final String TABLE_ORGANIZATION = "vcloud_Organizations";
    public static final String TABLE_VIRTUAL_DATACENTER = "vcloud_VirtualDatacenters";
    public static final String TABLE_VDC_NETWORK = "vcloud_VirtualDatacentersNetworks";
    public static final String TABLE_VDC_STORAGE_PROFILE = "vcloud_VirtualDatacentersStorageProfiles";
    public static final String TABLE_VAPP = "vcloud_Vapps";
    public static final String TABLE_VAPP_NETWORK = "vcloud_VappNetworks";
    public static final String TABLE_VM = "vcloud_VirtualMachines";
    public static final String TABLE_VIRTUAL_DISK = "vcloud_VirtualDisks";
    public static final String TABLE_VIRTUAL_NIC = "vcloud_VirtualNics";
    public static final String TABLE_IP_ADDRESS = "vcloud_IpAddress";
    public static final String TABLE_VAPP_STORAGE = "vcloud_VappStorages";
    /**
     * Format pattern with one placeholder, so String.format(VAPP_STORAGE_NAME_VALUE, "Web") yields
     * "Web Storage".
     */
    public static final String VAPP_STORAGE_NAME_VALUE = "%s Storage";
    public static final String VIRTUAL_HARDWARE_DISK_TYPE = "17";
    public static final String EXTRA_CONFIG_CBT_KEY = "ctkEnabled";
    /**
     * The product 10 * 1000 is computed at compile time and stored as the int 10000.
     */
    public static final int TIMEOUT_LOCK_SOURCE_ITEM_REFRESH_INTERVAL = 10 * 1000;
    public static final String WORKSTATION_EDITION_LINE_ID = "ws";
    public static final String FREE_EDITION_MARKER = "esxBasic";
    /**
     * Since "esxBasic2" begins with "esxBasic", a prefix or substring test against
     * FREE_EDITION_MARKER also matches this value, so a check that must tell the two apart has to
     * test this one first or compare exactly.
     */
    public static final String FREE_EDITION_GUARD_MARKER = "esxBasic2";
    public static final String FREE_EDITION_MARKER_V6 = "esx.hypervisor";
    public static final String VC_NAME_SETTING = "VirtualCenter.InstanceName";
    public static final String ERROR_AUTHORIZE = "Authorize exception";
    // Tag for associating with VMs
    public static final String VM_EXTRA_TAG = "nakivo.uuid";
    // vApp origin value
    public static final String VAPP_METADATA_ORIGIN = "vapp.origin";
    // ESX externalTypes
    public static final String EXTERNAL_VM = "VirtualMachine";
    public static final String EXTERNAL_DC = "Datacenter";
    public static final String EXTERNAL_DS = "Datastore";
    public static final String EXTERNAL_DSC = "StoragePod";
    public static final String EXTERNAL_NET = "Network";
    public static final String EXTERNAL_FOLDER = "Folder";
    public static final String EXTERNAL_VC = "VirtualCenter";
    public static final String EXTERNAL_HOST = "HostSystem";
    public static final String EXTERNAL_CLUSTER = "ClusterComputeResource";
    public static final String EXTERNAL_RPOOL = "ResourcePool";
    /**
     * Physical compatibility has two accepted spellings, and so does independent mode below, so a
     * check must compare against both constants of a pair.
     */
    public static final String DISK_COMPATIBILITY_PHYSICAL1 = "physical";
    public static final String DISK_COMPATIBILITY_PHYSICAL2 = "physicalMode";
    public static final String DISK_MODE_INDEP1 = "independent_persistent";
    public static final String DISK_MODE_INDEP2 = "independent_nonpersistent";
    public static final String FILE_TYPE_DISK = "diskDescriptor";
    public static final String MINIMUM_ESX_VERSION_FOR_2TB_DISKS = "5.5";
    /**
     * The l suffixes force long arithmetic: in int, 2048 * 1024 * 1024 alone reaches 2^31 and
     * overflows, while in long the result is 2,199,023,255,552.
     */
    public static final long MAX_REPLICABLE_DISK_SIZE = 2048l * 1024l * 1024l * 1024l; // 2 TiB
    public static final String DATASTORE_PMEM_TYPE = "PMEM";
    public static final String CONTROLLER_NVDIMM_LABEL = "NVDIMM";
    public static final Map<String, Long> MAX_HW_VERSION = CollectionUtils.map(
            "4.0.0", 7l,
            "5.0.0", 8l,
            "5.1.0", 9l,
            "5.5.0", 10l,
            "6.0.0", 11l,
            "6.5.0", 13l,
            "6.7.0", 14l,
            "6.7.2", 15l,
            "6.7.3", 15l,
            "7.0.0", 17l
    );


    /**
     * Names for topology map values assigned to a virtual machine "typeId"
     * depending on item type
     */
    public enum TYPE implements HasTypeId {
        /**
         * Each constant's value equals its own name, so getValue, toString and getTypeName return
         * the same string for every constant.
         */
        VCLOUD_DIRECTOR("VCLOUD_DIRECTOR"),
        VCLOUD_VC("VCLOUD_VC"),
        VCLOUD_VM("VCLOUD_VM"),
        VCLOUD_ORG("VCLOUD_ORG"),
        VCLOUD_VDC("VCLOUD_VDC"),
        VCLOUD_VAPP("VCLOUD_VAPP"),
        VCLOUD_DATASTORE("VCLOUD_DATASTORE"),
        VCLOUD_HOST("VCLOUD_HOST"),
        VCLOUD_VAPP_NETWORK("VCLOUD_VAPP_NETWORK"),
        VCLOUD_VDC_NETWORK("VCLOUD_VDC_NETWORK"),
        VCLOUD_VDC_STORAGE_PROFILE("VCLOUD_VDC_STORAGE_PROFILE"),
        VCLOUD_VIRTUAL_DISK("VCLOUD_VIRTUAL_DISK"),
        VCLOUD_VIRTUAL_NIC("VCLOUD_VIRTUAL_NIC"),
        VCLOUD_VAPP_STORAGE("VCLOUD_VAPP_STORAGE"),
        VCLOUD_SNAPSHOT("VCLOUD_SNAPSHOT"),
        VCLOUD_BACKUP_OBJECT_PHY("VCLOUD_BACKUP_OBJECT_PHY"),
        VCLOUD_DISCOVERY_ITEM("VCLOUD_DISCOVERY_ITEM");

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
            return value;
        }

        /**
         * Overloads rather than overrides Object.equals, so a call only reaches this method when
         * the argument's static type is String. It compares the stored value, and a null argument
         * gives false.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Scans the constants in declaration order. Unlike valueOf, it returns null instead of
         * throwing when the string is unknown or null.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }

            return null;
        }

        @Override
        public Long getTypeUuid() {
            // Widens String.hashCode of the value to long, so the id is the same on every JVM and
            // may be negative.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return this.name();
        }

        /**
         * Checks run top to bottom and the first match wins, so if one model class extends another
         * listed earlier, the earlier constant is returned. A null argument fails every instanceof
         * and throws FeatureNotSupportedException, as does any unlisted class. Snapshot, backup
         * object and discovery item are never returned here.
         */
        public static TYPE getByClass(Object o) {

            if (o instanceof VcloudDirector) return VCLOUD_DIRECTOR;
            if (o instanceof VirtualCenter) return VCLOUD_VC;
            if (o instanceof Organization) return VCLOUD_ORG;
            if (o instanceof VirtualDatacenter) return VCLOUD_VDC;
            if (o instanceof Vapp) return VCLOUD_VAPP;
            if (o instanceof VirtualMachine) return VCLOUD_VM;
            if (o instanceof Host) return VCLOUD_HOST;
            if (o instanceof Datastore) return VCLOUD_DATASTORE;
            if (o instanceof VappNetwork) return VCLOUD_VAPP_NETWORK;
            if (o instanceof VdcNetwork) return VCLOUD_VDC_NETWORK;
            if (o instanceof VdcStorageProfile) return VCLOUD_VDC_STORAGE_PROFILE;
            if (o instanceof VirtualDisk) return VCLOUD_VIRTUAL_DISK;
            if (o instanceof VirtualNic) return VCLOUD_VIRTUAL_NIC;
            if (o instanceof VappStorage) return VCLOUD_VAPP_STORAGE;
            throw new FeatureNotSupportedException();
        }

        /**
         * Maps a constant back to its model class. VCLOUD_DISCOVERY_ITEM returns null rather than
         * throwing. VCLOUD_SNAPSHOT and VCLOUD_BACKUP_OBJECT_PHY fall to the default and throw,
         * and a null argument makes the switch throw NullPointerException.
         */
        public static Class getClassByType(TYPE t) {
            switch (t) {
                case VCLOUD_DIRECTOR:
                    return VcloudDirector.class;
                case VCLOUD_VC:
                    return VirtualCenter.class;
                case VCLOUD_ORG:
                    return Organization.class;
                case VCLOUD_VDC:
                    return VirtualDatacenter.class;
                case VCLOUD_VAPP:
                    return Vapp.class;
                case VCLOUD_VM:
                    return VirtualMachine.class;
                case VCLOUD_HOST:
                    return Host.class;
                case VCLOUD_DATASTORE:
                    return Datastore.class;
                case VCLOUD_VAPP_NETWORK:
                    return VappNetwork.class;
                case VCLOUD_VDC_NETWORK:
                    return VdcNetwork.class;
                case VCLOUD_VDC_STORAGE_PROFILE:
                    return VdcStorageProfile.class;
                case VCLOUD_VIRTUAL_DISK:
                    return VirtualDisk.class;
                case VCLOUD_VIRTUAL_NIC:
                    return VirtualNic.class;
                case VCLOUD_VAPP_STORAGE:
                    return VappStorage.class;

                case VCLOUD_DISCOVERY_ITEM:
                    return null;

                default:
                    throw new FeatureNotSupportedException();
            }
        }
    }

    /**
     * Each set below holds enum constant names rather than model classes, so membership is tested
     * with a TYPE's getTypeName string.
     */
    public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(
            TYPE.VCLOUD_VIRTUAL_DISK.getTypeName()
    );


    public static final Set<String> VIRTUAL_NICS = CollectionUtils.set(
            TYPE.VCLOUD_VIRTUAL_NIC.getTypeName()
    );


    /**
     * The only set here with two members: datastores and VDC storage profiles.
     */
    public static final Set<String> STORAGES = CollectionUtils.set(
            TYPE.VCLOUD_DATASTORE.getTypeName(),
            TYPE.VCLOUD_VDC_STORAGE_PROFILE.getTypeName()
    );


    public static final Set<String> NETWORKS = CollectionUtils.set(
            TYPE.VCLOUD_VDC_NETWORK.getTypeName()
    );


    public static final Set<String> VMS = CollectionUtils.set(
            TYPE.VCLOUD_VM.getTypeName()
    );


    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
            TYPE.VCLOUD_DISCOVERY_ITEM.getTypeName()
    );

    /**
     * Each status carries a numeric code and a string key. The key usually matches the constant
     * name, but FAILED_TO_CREATE uses "FAILED_CREATION".
     */
    public static enum VAPP_VM_STATUS {
        FAILED_TO_CREATE(-1, "FAILED_CREATION"),
        UNRESOLVED(0, "UNRESOLVED"),
        RESOLVED(1, "RESOLVED"),
        DEPLOYED(2, "DEPLOYED"),
        SUSPENDED(3, "SUSPENDED"),
        POWERED_ON(4, "POWERED_ON"),
        WAITING_FOR_INPUT(5, "WAITING_FOR_INPUT"),
        UNKNOWN(6, "UNKNOWN"),
        UNRECOGNIZED(7, "UNRECOGNIZED"),
        POWERED_OFF(8, "POWERED_OFF"),
        INCONSISTENT_STATE(9, "INCONSISTENT_STATE"),
        MIXED(10, "MIXED");

        private final String key;
        private final Integer value;

        /**
         * Takes the code first and the key second, which is the reverse of the field declaration
         * order.
         */
        VAPP_VM_STATUS(Integer value, String key) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * Counts as running any key outside the seven excluded ones, so SUSPENDED, POWERED_ON,
         * WAITING_FOR_INPUT, INCONSISTENT_STATE and MIXED give true. An unknown string also gives
         * true. For example, "FAILED_TO_CREATE" is not the key "FAILED_CREATION" and therefore
         * counts as running. A null status throws NullPointerException at the first equals.
         */
        public static boolean isRunning(String status) {
            return !(status.equals(FAILED_TO_CREATE.getKey())
                    || status.equals(UNRESOLVED.getKey())
                    || status.equals(RESOLVED.getKey())
                    || status.equals(DEPLOYED.getKey())
                    || status.equals(UNKNOWN.getKey())
                    || status.equals(UNRECOGNIZED.getKey())
                    || status.equals(POWERED_OFF.getKey()));
        }
    }

}
