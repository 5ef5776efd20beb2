/*
 * Holds the fixed values that the VMware integration shares: ESX version bounds, session timings
 * in milliseconds, vSphere managed-object type names, database table names, guest and script
 * settings, and limits for monitoring, alerts and reports. A map keyed by three-part ESX version
 * strings gives the highest virtual hardware version for each release. Several version strings are
 * not ordered in the map, so a caller that needs the right entry for a host must supply its own
 * lookup or comparison. The TYPE enum links three forms of an entity kind: its string id, its
 * discovery model class and a numeric type id. Name sets for disks, NICs, storages, networks, VMs
 * and discovery items are built from TYPE. ESX_ATTR assigns weights to host identity attributes,
 * and the ESX_* attribute counts further down match sums of those weights.
 */
package com.company.product.hypervisors.vmware.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

import java.util.Map;
import java.util.Set;

import static com.company.product.utils.CollectionUtils.ar;
import static com.company.product.utils.CollectionUtils.map;
import static com.company.product.utils.CollectionUtils.set;

/**
 * Holds only static members; it is not meant to be instantiated.
 */
public final class VmwareConstants {

    /**
     * Refers to the shared hypervisor kind from CommonConstants so that VMware code can name its
     * platform without repeating the enum path.
     */
    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.VMWARE;

    /**
     * vCenter fingerprints
     */
    public static final String[] VC_FINGERPRINTS = ar("vcenter", "virtualcenter");

    /**
     * The deprecated bounds run from 4.1 to 5.1, all below the 5.5 minimum supported version
     * declared below.
     */
    public static final String MINIMUM_DEPRECATED_ESX_VERSION = "4.1";
    public static final String MINIMUM_DEPRECATED_ESXI_VERSION = "5.0";
    public static final String MAXIMUM_DEPRECATED_ESX_VERSION = "5.1";
    public static final String MAXIMUM_DEPRECATED_ESXI_VERSION = "5.1";
    public static final String COMPATIBILITY_ESX_VERSION = "9.0";
    public static final String COMPATIBILITY_ESXI_VERSION = "9.0";

    /**
     * ESX versions: minimum supported versions and the maximum VMware API version
     * the product works with.
     */
    public static final String MINIMUM_ESX_VERSION = "5.5";
    public static final String MINIMUM_ESXI_VERSION = "5.5";
    /**
     * This string has three dot-separated parts while the API version below has four, so the two
     * cannot be swapped in plain string equality checks.
     */
    public static final String MAXIMUM_ESX_VERSION = "9.0.0";
    public static final String MAXIMUM_ESX_API_VERSION = "9.0.0.0";
    public static final String MINIMUM_ESXI_VERSION_SUPPORT_TAGS = "6.0";
    public static final String MINIMUM_ESXI_VERSION_SUPPORT_FT = "6.0";
    public static final String MINIMUM_ESX_VERSION_FOR_VM_SUPPORT = "4.1";
    public static final String MAXIMUM_ESX_API_VERSION_FOR_VM_SUPPORT = "9.0.0.0";
    public static final String MINIMUM_ESXI_VERSION_SUPPORT_IOFILTER = "7.0";

    /**
     * Unlike the timings below, no unit is given for this value.
     */
    public static final int RATE_VI_SESSION_AUTO_CLOSE = 15;

    /**
     * 5000 ms is 5 seconds.
     */
    public static final int VI_SESSION_TTL_ON_SHUTDOWN = 5000; // ms
    public static final int TIMEOUT_LOCK_VM_REFRESH_INTERVAL = 5000; // ms

    /**
     * 300000 ms is 5 minutes, which is 60 times the 5-second session lifetime used on shutdown.
     */
    public static final int VI_SESSION_TTL = 300000; // ms

    public static final String NO_MANAGED_AS_STANDALONE_HOST_VERSION = "5.0";

    /**
     * Tags that point to hypervisors launched by VMWorkstation
     */
    public static final String WORKSTATION_EDITION_LINE_ID = "ws";

    /**
     * Xml markers that point to use free edition
     */
    public static final String FREE_EDITION_MARKER = "esxBasic";
    /**
     * The base marker "esxBasic" is a prefix of this guard marker, so a contains or startsWith
     * test for the base marker also matches this one; test the guard marker first when the two
     * must be told apart.
     */
    public static final String FREE_EDITION_GUARD_MARKER = "esxBasic2";

    public static final String FREE_EDITION_MARKER_V6 = "esx.hypervisor";

    /**
     * Management connection authorize-error.
     */
    public static final String ERROR_AUTHORIZE = "Authorize exception";

    /**
     * MOR types.
     */
    public static final String EXTERNAL_VM = "VirtualMachine";
    /**
     * These strings are the managed object type names from the vSphere API; a datastore cluster
     * appears there as "StoragePod", not under its model name.
     */
    public static final String EXTERNAL_VM_SNAPSHOT = "VirtualMachineSnapshot";
    public static final String EXTERNAL_DC = "Datacenter";
    public static final String EXTERNAL_DS = "Datastore";
    public static final String EXTERNAL_DSC = "StoragePod";
    public static final String EXTERNAL_NET = "Network";
    public static final String EXTERNAL_FOLDER = "Folder";
    public static final String EXTERNAL_HOST = "HostSystem";
    public static final String EXTERNAL_CLUSTER = "ClusterComputeResource";
    public static final String EXTERNAL_RPOOL = "ResourcePool";


    /**
     * hardware version support map
     */
    public static final Map<String, Long> MAX_HW_VERSION = map(
            "4.0.0", 7L,
            "5.0.0", 8L,
            "5.1.0", 9L,
            "5.5.0", 10L,
            "6.0.0", 11L,
            "6.5.0", 13L,
            "6.7.0", 14L,
            "6.7.2", 15L,
            "6.7.3", 15L,
            "7.0.0", 17L,
            "7.0.1", 18L,
            "7.0.2", 19L,
            "7.0.3", 19L,
            "8.0.0", 20L,
            "8.0.2", 21L,
            "8.0.3", 21L,
            "9.0.0", 22L
    );

    /**
     * Each constant's value equals its own name, so toString, getValue and getTypeName all return
     * the same text, for example "VMWARE_ESX". Renaming a constant therefore changes its string id
     * and its numeric type id.
     */
    public enum TYPE implements HasTypeId {
        VMWARE_VC("VMWARE_VC"),
        VM("VM"),
        VMWARE_DATACENTER("VMWARE_DATACENTER"),
        VMWARE_SNAPSHOT("VMWARE_SNAPSHOT"),
        VMWARE_CLUSTER("VMWARE_CLUSTER"),
        VMWARE_RESOURCE_POOL("VMWARE_RESOURCE_POOL"),
        VMWARE_ESX("VMWARE_ESX"),
        VMWARE_FOLDER("VMWARE_FOLDER"),
        VMWARE_NETWORK("VMWARE_NETWORK"),
        VMWARE_DATASTORE("VMWARE_DATASTORE"),
        VMWARE_DATASTORE_CLUSTER("VMWARE_DATASTORE_CLUSTER"),
        VMWARE_VDISK("VMWARE_VDISK"),
        VMWARE_VNIC("VMWARE_VNIC"),
        VMWARE_TAG("VMWARE_TAG"),
        VMWARE_DISCOVERY_ITEM("VMWARE_DISCOVERY_ITEM"),
        VMWARE_BACKUP_OBJECT_PHY("VMWARE_BACKUP_OBJECT_PHY"),
        VMWARE_SNAPSHOT_VM("VMWARE_SNAPSHOT_VM"),
        VMWARE_DATASTORE_DC_CONTAINER("VMWARE_DATASTORE_DC_CONTAINER"),
        VMWARE_HOST_MONITORING("VMWARE_HOST_MONITORING"),
        VMWARE_DS_MONITORING("VMWARE_DS_MONITORING"),
        VMWARE_VM_MONITORING("VMWARE_VM_MONITORING");

        private final String value;

        TYPE(String value) { this.value = value; }

        /**
         * Overridden to return the stored value; callers that build strings from a TYPE receive
         * the id text.
         */
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        /**
         * This overloads equals(Object) and does not override it, so it is chosen only when the
         * argument's static type is String. It returns false for null, since String.equals(null)
         * is false.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Scans values() in declaration order and returns the first constant whose value equals t.
         * Returns null for null or unknown input, so callers must check the result.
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
            // String.hashCode is fully specified, so the id is the same on every JVM. It is an int
            // widened to long, so it can be negative, and two different values could share the
            // same id.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }

        /**
         * Each instanceof test is checked in the order written, and the first match wins. If one
         * model type extends another that is tested earlier, it gets the earlier kind. Null,
         * VirtualDisk, VirtualNic and any other object pass no test and cause
         * FeatureNotSupportedException.
         */
        public static TYPE getByClass(final Object o) {
            if (o instanceof VirtualCenter) {
                return VMWARE_VC;
            } else if (o instanceof EsxHost) {
                return VMWARE_ESX;
            } else if (o instanceof Cluster) {
                return VMWARE_CLUSTER;
            } else if (o instanceof Folder) {
                return VMWARE_FOLDER;
            } else if (o instanceof Datacenter) {
                return VMWARE_DATACENTER;
            } else if (o instanceof ResourcePool) {
                return VMWARE_RESOURCE_POOL;
            } else if (o instanceof Network) {
                return VMWARE_NETWORK;
            } else if (o instanceof Datastore) {
                return VMWARE_DATASTORE;
            } else if (o instanceof DatastoreCluster) {
                return VMWARE_DATASTORE_CLUSTER;
            } else if (o instanceof VirtualMachine) {
                return VM;
            } else {
                throw new FeatureNotSupportedException();
            }
        }

        /**
         * Maps back from a kind to its model class for the ten kinds that getByClass recognizes,
         * plus VMWARE_VDISK and VMWARE_VNIC. Those two are one-way, since getByClass throws for
         * their classes. VMWARE_DISCOVERY_ITEM returns null, so callers must check for null. Other
         * kinds throw FeatureNotSupportedException, and a null argument makes the enum switch
         * throw NullPointerException.
         */
        public static Class getClassByType(final TYPE t) {
            switch (t) {
                case VM:
                    return VirtualMachine.class;
                case VMWARE_ESX:
                    return EsxHost.class;
                case VMWARE_CLUSTER:
                    return Cluster.class;
                case VMWARE_FOLDER:
                    return Folder.class;
                case VMWARE_VC:
                    return VirtualCenter.class;
                case VMWARE_DATACENTER:
                    return Datacenter.class;
                case VMWARE_RESOURCE_POOL:
                    return ResourcePool.class;
                case VMWARE_NETWORK:
                    return Network.class;
                case VMWARE_DATASTORE:
                    return Datastore.class;
                case VMWARE_DATASTORE_CLUSTER:
                    return DatastoreCluster.class;
                case VMWARE_VDISK:
                    return VirtualDisk.class;
                case VMWARE_VNIC:
                    return VirtualNic.class;
                case VMWARE_DISCOVERY_ITEM:
                    return null;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
    }

    /**
     * These sets hold getTypeName() results, which equal the constant names, so membership can be
     * tested with the stored type name of a row.
     */
    public static final Set<String> VIRTUAL_DISKS =
            set(TYPE.VMWARE_VDISK.getTypeName());

    public static final Set<String> VIRTUAL_NICS =
            set(TYPE.VMWARE_VNIC.getTypeName());

    /**
     * Only this set contains two kinds: plain datastores and datastore clusters.
     */
    public static final Set<String> STORAGES =
            set(TYPE.VMWARE_DATASTORE.getTypeName(), TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName());

    public static final Set<String> NETWORKS =
            set(TYPE.VMWARE_NETWORK.getTypeName());

    public static final Set<String> VMS =
            set(TYPE.VM.getTypeName());

    public static final Set<String> DISCOVERY_ITEMS =
            set(TYPE.VMWARE_DISCOVERY_ITEM.getTypeName());

    /**
     * Pseudo-namespace (additional case).
     */
    public enum SUBTYPE {
        VAPP
    }

    // Tables.
    /**
     * Discovery tables.
     */
    public static final String TABLE_DISCOVERY_ITEM = "vmware_DiscoveryItems";
    /**
     * Table names are plain strings; any code that builds SQL from them depends on the exact case
     * and spelling used here.
     */
    public static final String TABLE_DISCOVERY_ITEM_STATE = "vmware_DiscoveryItemsStateInfo";

    /**
     * Entity tables.
     */
    public static final String TABLE_VM = "vmware_VirtualMachines";
    public static final String TABLE_VM_ORIGINAL_INFO = "vmware_VmOriginalInfo";
    public static final String TABLE_VM_IDENTITY_INFO = "vmware_VmIdentityInfo";
    public static final String TABLE_VCHOST = "vmware_VcHosts";
    public static final String TABLE_HOST = "vmware_Hosts";
    public static final String TABLE_HOST_IDENTITY_INFO = "vmware_HostsIdentityInfo";
    public static final String TABLE_HOST_NETS = "vmware_HostNetworks";
    public static final String TABLE_HOST_DATASTORES = "vmware_HostDatastores";
    public static final String TABLE_DC = "vmware_Datacenters";
    public static final String TABLE_DATASTORE = "vmware_Datastores";
    public static final String TABLE_DATASTORE_CLUSTER = "vmware_DatastoreClusters";
    public static final String TABLE_NET = "vmware_Networks";
    public static final String TABLE_FOLDER = "vmware_Folders";
    public static final String TABLE_CLUSTER = "vmware_Clusters";
    public static final String TABLE_RPOOL = "vmware_ResourcePools";
    public static final String TABLE_VDISK = "vmware_VirtualDisks";
    public static final String TABLE_VNIC = "vmware_VirtualNicks";

    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "vmware_RemoteNodesDeploymentInfo";
    public static final String TABLE_DATASTORE_READ_ONLY_HOST_MOR_IDS = "vmware_DatastoreReadOnlyHostMorIds";
    public static final String TABLE_TAG = "vmware_Tags";
    public static final String TABLE_VM_TAG = "vmware_VirtualMachineTags";

    public static final String TABLE_IP_ADDRESS = "vmware_IpAddress";
    public static final String TABLE_FT_INFO = "vmware_FaultToleranceInfo";

    /**
     * Monitoring.
     */
    public static final String TABLE_MONITORING_OBJECT = "vmware_MonitoringObjects";
    public static final String TABLE_MONITORING_CONTAINER = "vmware_MonitoringContainers";
    public static final String TABLE_MONITORING_COLLECTED_DATA = "vmware_MonitoringCollectedData";
    public static final String TABLE_MONITORING_EXCLUDED_VID = "vmware_MonitoringExcludedVid";

    /**
     * I/O filter
     */
    public static final String TABLE_IO_FILTER = "vmware_IoFilters";

    /**
     * alert
     */
    public static final String TABLE_ALERT_TEMPLATE = "vmware_AlertTemplates";
    public static final String TABLE_ALERT_RULE = "vmware_AlertRules";
    public static final String TABLE_ALERT_OBJECT = "vmware_AlertObjects";
    public static final String TABLE_ALERT_CONTAINER = "vmware_AlertContainers";
    public static final String TABLE_ALERT_EXCLUDED_VID = "vmware_AlertExcludedVids";
    public static final String TABLE_TRIGGERED_ALERT = "vmware_AlertHistories";

    /**
     * report
     */
    public static final String TABLE_MONITORING_REPORT = "vmware_MonitoringReports";
    public static final String TABLE_MONITORING_REPORT_OBJECT = "vmware_MonitoringReportObjects";
    public static final String TABLE_MONITORING_REPORT_GROUP = "vmware_MonitoringReportGroups";
    public static final String TABLE_MONITORING_REPORT_CONTAINER = "vmware_MonitoringReportContainers";
    public static final String TABLE_MONITORING_REPORT_EXCLUDED_VID = "vmware_MonitoringReportExcludedVids";
    public static final String TABLE_MONITORING_REPORT_SCHEDULE_PROPERTIES = "vmware_MonitoringReportScheduleProperties";
    public static final String TABLE_MONITORING_REPORT_SUMMARY = "vmware_MonitoringReportSummaries";
    public static final String TABLE_MONITORING_REPORT_INFRASTRUCTURE_VCENTER = "vmware_MonitoringReportInfrastructureVCenters";
    public static final String TABLE_MONITORING_REPORT_INFRASTRUCTURE_HOST = "vmware_MonitoringReportInfrastructureHosts";
    public static final String TABLE_MONITORING_REPORT_PROTECTION_HOST = "vmware_MonitoringReportProtectionHosts";
    public static final String TABLE_MONITORING_REPORT_DATASTORE_CAPACITY = "vmware_MonitoringReportDatastoreCapacities";

    /**
     * metric report
     */
    public static final String TABLE_MONITORING_METRIC_REPORT = "vmware_MonitoringMetricReports";

    /**
     * This name begins with an upper-case "V", unlike the other table names in this class; lookups
     * that are case-sensitive must use it exactly as written.
     */
    public static final String TABLE_VMWARE_REMOTENODESIOFILTERDAEMONINFO = "Vmware_RemoteNodesIoFilterDaemonInfo";

    /**
     * disk types, modes and names
     */
    public static final String DISK_COMPATIBILITY_PHYSICAL1 = "physical";
    public static final String DISK_COMPATIBILITY_PHYSICAL2 = "physicalMode";

    public static final String DISK_MODE_INDEP1 = "independent_persistent";
    public static final String DISK_MODE_INDEP2 = "independent_nonpersistent";

    public static final String FILE_TYPE_DISK = "diskDescriptor";

    /**
     * The minimum version of ESXi which supports 2 TB+ virtual disk.
     */
    public static final String MINIMUM_ESX_VERSION_FOR_2TB_DISKS = "5.5";

    /**
     * Maximum size of disk replication
     */
    public static final long MAX_REPLICABLE_DISK_SIZE = 2199023255552L; // 2 TiB

    public static final String DATASTORE_PMEM_TYPE = "PMEM";
    public static final String CONTROLLER_NVDIMM_LABEL = "NVDIMM";

    /**
     * Types of host management address.
     */
    public static final String HOST_MGMT_ADDRESS_TAG1 = "management network";
    public static final String HOST_MGMT_ADDRESS_TAG2 = "service console";

    public static final String VM_EXTRA_TAG = "nakivo.uuid";

    public static final int VM_IDENTITY_TOTAL_ATTRS = 9;
    public static final int VM_IDENTITY_MIN_ATTRS_NO_EXTENDED = 4;
    public static final int VM_IDENTITY_MIN_ATTRS = 5;

    public static final int ESX_IDENTITY_MIN_ATTRS_UNIVERSAL = 3;
    public static final int ESX_IDENTITY_MIN_ATTRS = 5;

    /**
     * 5 equals the summed ESX_ATTR weight of the universal attributes.
     */
    public static final int ESX_IDENTITY_MAX_ATTRS_UNIVERSAL = 5;
    /**
     * 9 equals the summed ESX_ATTR weight of all seven attributes.
     */
    public static final int ESX_IDENTITY_MAX_ATTRS = 9;

    public static final int ESX_NO_IDENTITY_MIN_ATTRS_UNIVERSAL = 3;
    public static final int ESX_NO_IDENTITY_MIN_ATTRS = 4;

    /**
     * 3 equals HW_UUID's weight of 2 plus MANAGEMENT_ADDRESS's weight of 1.
     */
    public static final int ONLY_HW_UUID_OR_MANAGEMENT_ADDRESS_POINTS = 3;

    /**
     * Product I/O Filter Name.
     */
    public static final String PRODUCT_IO_FILTER_NAME = "nakfilter";
    public static final String PRODUCT_IO_FILTER_NAME_OLD = "nbrfilter";
    public static final String IO_FILTER_INSTALL_OPERATION = "install";
    public static final String IO_FILTER_UPGRADE_OPERATION = "upgrade";
    public static final String UNINSTALLED_IO_FILTER = "uninstall";

    /**
     * Resource base folders
     */
    public static final String RESOURCE_BASE_FOLDER = "vmware/";
    /**
     * Script names such as this are filled into the file-name template above, together with a
     * MoRef and the OS-specific extension.
     */
    public static final String SET_VM_GUEST_NETWORK_INTERFACE_SCRIPT_PREFIX = "setVmGuestNetworkInterface";

    public static final String DEFAULT_WINDOWS_GUEST_ID = "windowsGuest";
    public static final String DEFAULT_LINUX_GUEST_ID = "linuxGuest";
    public static final String DEFAULT_RED_HAT_ENTERPRISE_LINUX_GUEST_ID = "rhelGuest";
    public static final String DEFAULT_SUSE_LINUX_GUEST_ID = "slesGuest";
    public static final String DEFAULT_CENTOS_LINUX_GUEST_ID = "centosGuest";
    public static final String DEFAULT_UBUNTU_LINUX_GUEST_ID = "ubuntuGuest";
    public static final String DEFAULT_DEBIAN_LINUX_GUEST_ID = "debianGuest";

    /**
     * Linux guest OS id in Vmware infrastructure
     */
    public static final String RED_HAT_ENTERPRISE_LINUX_GUEST_ID_PREFIX = "rhel";
    /**
     * Each prefix starts the matching default guest id above, for example "rhel" in "rhelGuest",
     * so a startsWith test with the prefix also accepts the default id.
     */
    public static final String SUSE_LINUX_GUEST_ID_PREFIX = "sles";
    public static final String CENTOS_LINUX_GUEST_ID_PREFIX = "centos";
    public static final String UBUNTU_LINUX_GUEST_ID_PREFIX = "ubuntu";
    public static final String DEBIAN_LINUX_GUEST_ID_PREFIX = "debian";

    /**
     * Script files extension
     */
    public static final String WINDOWS_SCRIPT_EXTENSION = ".bat";
    public static final String LINUX_SCRIPT_EXTENSION = "";

    /**
     * Script file name template: {script name}_{MoRef}{extension}
     */
    public static final String SCRIPT_FILE_TEMPLATE = "{0}_{1}{2}";

    /**
     * The backslashes are escaped in Java, so the runtime text is c:\product_network_config\ with
     * a trailing separator. File names can therefore be appended directly.
     */
    public static final String WINDOWS_NETWORK_CONFIG_BASE_FOLDER =
            "c:\\product_network_config\\";
    /**
     * Like the Windows folder, this path ends in a separator so that script names can be joined
     * directly.
     */
    public static final String LINUX_NETWORK_CONFIG_BASE_FOLDER =
            "/tmp/product_network_config/";

    /**
     * The {0} slot uses java.text.MessageFormat placeholder syntax, the same as the script file
     * template, and fills the directory segment under /home.
     */
    public static final String LINUX_TRANSPORTER_CONFIG_BASE_FOLDER =
            "/home/{0}/tmp/product_transporter_config/";

    public static final String LINUX_TRANSPORTER_CONFIG_SCRIPT =
            "configureLinuxTransporter";

    public static final String LINUX_TRANSPORTER_CONFIG_EXECUTE_SCRIPT =
            "executeConfigureLinuxTransporter";

    /**
     * Each value equals its own constant name, so it can travel as a plain string and still be
     * compared with the constant.
     */
    public static final String ORIGINAL_CONTAINER = "ORIGINAL_CONTAINER";
    public static final String ORIGINAL_DATASTORE = "ORIGINAL_DATASTORE";
    public static final String ORIGINAL_NETWORK = "ORIGINAL_NETWORK";
    public static final String ORIGINAL_VMFOLDER = "ORIGINAL_VMFOLDER";

    /**
     * monitoring & alert & report
     */
    public static final int MAX_MNT_VM = 1000;
    public static final int MAX_MNT_HOST = 100;
    public static final int MAX_MNT_DATASTORE = 200;
    public static final int MAX_MONITORING_ALERT_HISTORY_ITEM = 1000;
    public static final int MAX_MONITORING_ALERT_TEMPLATE_CREATION = 100;
    public static final int MAX_MONITORING_REPORT_CREATION = 100;
    /**
     * Each value is its suffix multiplied by 60: 1, 5 and 10 become 60, 300 and 600, which are 1,
     * 5 and 10 minutes when read as seconds.
     */
    public static final int MNT_FREQ_1 = 60;
    public static final int MNT_FREQ_5 = 300;
    public static final int MNT_FREQ_10 = 600;
    public static final int DATA_POINT_TYPE_ONE_DAY = 10;
    public static final int DATA_POINT_TYPE_ONE_WEEK = 1;
    public static final int DATA_POINT_TYPE_ONE_MONTH = 4;
    public static final int DATA_POINT_TYPE_ONE_YEAR = 2;
    /**
     * 7 days make a week here, and 30 days make a month, so a month span is a fixed 30 days and
     * does not follow the calendar.
     */
    public static final int DAY_ONE_WEEK = 7;
    public static final int DAY_ONE_MONTH = 30;
    public static final int MAX_DELETE_ROUNDS = 100;

    /**
     * monitoring counter
     */
    public enum MONITORING_COUNTER_TYPE {
        /**
         * Each value has three dot-separated parts, for example "cpu.usage.AVERAGE"; getByValue
         * needs the exact text, including the upper-case last part.
         */
        CPU_USAGE_AVERAGE("cpu.usage.AVERAGE"),
        MEMORY_USAGE_AVERAGE("mem.usage.AVERAGE"),
        MEMORY_CONSUMED_AVERAGE("mem.consumed.AVERAGE"),
        DISK_USED_LATEST("disk.used.LATEST"),
        DISK_CAPACITY_LATEST("disk.capacity.LATEST"),
        CPU_USAGEMHZ_AVERAGE("cpu.usagemhz.AVERAGE");

        private final String value;

        MONITORING_COUNTER_TYPE(String value) { this.value = value; }

        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Like TYPE.equals(String), this overloads equals(Object) and returns false for null.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Returns the first counter whose value equals t, or null when nothing matches, including
         * when t is null.
         */
        public static MONITORING_COUNTER_TYPE getByValue(String t) {
            for (MONITORING_COUNTER_TYPE val : MONITORING_COUNTER_TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }
    }

    public enum VM_TYPE {
        VM, TEMPLATE
    }

    public enum FOLDER_TYPE {
        DATACENTER, VM, HOST
    }

    /**
     * These are the same three categories as FOLDER_TYPE but with a _FOLDER suffix, so valueOf
     * with a name from one enum fails on the other; converting between them requires an explicit
     * mapping.
     */
    public enum EXCLUDED_FOLDER_TYPE {
        DATACENTER_FOLDER,
        VM_FOLDER,
        HOST_FOLDER
    }

    /**
     * Host identity attributes with their matching weight.
     */
    public enum ESX_ATTR {
        /**
         * The weights of all seven attributes add up to 9 (1+2+1+2+1+1+1). The four attributes
         * flagged as universal, HW_UUID, SERVICE_TAG, MANAGEMENT_ADDRESS and VERSION, add up to 5
         * (2+1+1+1). Changing a weight or flag breaks these totals, which the ESX_IDENTITY_MAX_*
         * counts above repeat.
         */
        MOR_ID(false, 1),
        HW_UUID(true, 2),
        SERVICE_TAG(true, 1),
        SSL_THUMBPRINT(false, 2),
        MANAGEMENT_ADDRESS(true, 1),
        VERSION(true, 1),
        HOSTNAME(false, 1);

        /**
         * universal marks whether an attribute counts toward the universal totals, and weight is
         * the number of points it adds to an identity match; both are fixed per constant.
         */
        private final boolean universal;
        private final int weight;
        ESX_ATTR(boolean universal, int weight){
            this.universal = universal;
            this.weight = weight;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isUniversal() {
            return universal;
        }
    }

    public static final int VM_NAME_MAX_LENGTH = 80;

    /**
     * Throwing here, and not merely hiding the constructor, means that even a reflective call that
     * makes it accessible fails with AssertionError.
     */
    private VmwareConstants() {
        throw new AssertionError("Suppress default constructor for Utility classes");
    }
}
