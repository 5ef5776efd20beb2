/*
 * Holds shared settings for the Nutanix integration: literal table names, one-entry type-name sets
 * built from the nested TYPE enum, version values, REST endpoint and folder templates, and TYPE
 * itself. TYPE maps each node kind to a string value and to a numeric id taken from that string.
 */
package com.company.product.hypervisors.nutanix.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

public class NutanixConstants {
    /**
     * Each TABLE_ constant is a literal table name, so changing one changes the table that every
     * user of the constant addresses.
     */
    public static final String TABLE_DISCOVERY_ITEM = "nutanix_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "nutanix_DiscoveryItemsStateInfo";
    public static final String TABLE_CLUSTER = "nutanix_Clusters";
    public static final String TABLE_HOST = "nutanix_Hosts";
    public static final String TABLE_VM = "nutanix_VirtualMachines";
    public static final String TABLE_VM_ORIGINAL_INFO = "nutanix_VmOriginalInfo";
    public static final String TABLE_VDISK = "nutanix_VirtualDisks";
    public static final String TABLE_VNIC = "nutanix_VirtualNics";
    public static final String TABLE_NETWORK = "nutanix_Networks";
    public static final String TABLE_STORAGE_CONTAINER = "nutanix_StorageContainers";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "nutanix_RemoteNodesDeploymentInfo";

    /**
     * Each set holds exactly one entry, the constant's name() as returned by getTypeName(), which
     * for every TYPE constant is the same text as its value.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.NUTANIX_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> VMS = CollectionUtils.set(TYPE.NUTANIX_VM.getTypeName());
    public static final Set<String> NICS = CollectionUtils.set(TYPE.NUTANIX_NIC.getTypeName());
    public static final Set<String> DISKS = CollectionUtils.set(TYPE.NUTANIX_DISK.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.NUTANIX_STORAGE_CONTAINER.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.NUTANIX_NETWORK.getTypeName());

    public static final int MAX_ITEMS_TO_READ = 999;

    public static final long MIN_SUPPORTED_VERSION = 0L;

    public static final long FROM_SUPPORTED_DATE_FORMAT_VERSION = 20210614L;
    public static final String DATE_FORMAT_VERSION_PATTERN = "yyyyMMdd";

    /**
     * Built with CollectionUtils.arl in the listed order, so the list keeps that order. Entries
     * mix three-part strings such as 6.5.1 with two-part ones such as 6.6.
     */
    public static final List<String> SUPPORTED_VERSION_PREFIXES = CollectionUtils.arl(
            "6.5.1",
            "6.5.2",
            "6.5.3",
            "6.5.4",
            "6.5.5",
            "6.5.6",
            "6.6",
            "6.7",
            "6.8.1",
            "6.10",
            "7.0",
            "7.3.0"
    );

    /**
     * {0} and {1} sit in the host and port positions of the URL, in the placeholder style of
     * java.text.MessageFormat.
     */
    public static final String NUTANIX_V0_API_ENDPOINT = "https://{0}:{1}/api/nutanix/v0.8";
    public static final String NUTANIX_V2_API_ENDPOINT = "https://{0}:{1}/PrismGateway/services/rest/v2.0";

    public static final String RESOURCE_BASE_FOLDER = "nutanix/";

    /**
     * {0} fills the directory name under /home. The trailing slash lets a file name be appended
     * directly.
     */
    public static final String LINUX_TRANSPORTER_CONFIG_BASE_FOLDER = "/home/{0}/tmp/productco_transporter_config/";
    public static final String LINUX_TRANSPORTER_CONFIG_SCRIPT = "configureLinuxTransporter";
    public static final int TRANSPORTER_CONFIG_SCRIPT_EXEC_TIMEOUT = 60000;

    public enum TYPE implements HasTypeId {
        NUTANIX_DISCOVERY_ITEM("NUTANIX_DISCOVERY_ITEM"),
        NUTANIX_CLUSTER("NUTANIX_CLUSTER"),
        NUTANIX_VM("NUTANIX_VM"),
        NUTANIX_HOST("NUTANIX_HOST"),
        NUTANIX_DISK("NUTANIX_DISK"),
        NUTANIX_NIC("NUTANIX_NIC"),
        NUTANIX_SNAPSHOT("NUTANIX_SNAPSHOT"),
        NUTANIX_NETWORK("NUTANIX_NETWORK"),
        NUTANIX_STORAGE_CONTAINER("NUTANIX_STORAGE_CONTAINER"),
        NUTANIX_BACKUP_OBJECT_PHY("NUTANIX_BACKUP_OBJECT_PHY");

        String value;

        TYPE(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        /**
         * This overloads equals with a String parameter and does not override Object.equals.
         * Comparing against a TYPE, or against a String typed as Object, still uses identity.
         */
        public boolean equals(String val) {
            return this.value.equals(val);
        }

        /**
         * Scans values() in order and returns null instead of throwing when no constant matches. A
         * null argument also gives null.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : values())
                if (val.getValue().equals(t))
                    return val;
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The id is the String hashCode of the value widened to long, so it depends only on
            // the value text. Changing a constant's string changes its id.
            return (long) this.value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }



}
