/*
 * Persists one Hyper-V virtual machine found by discovery, together with its disks, NICs,
 * savepoints, IP addresses and replica origin, and exposes it through the product's generic
 * virtual-machine, licensing, tenant and version-tracking interfaces. Most members are chained
 * setters and plain getters, while derived values such as capacity, storages, networks, OS type
 * and the latest savepoint are computed on each call from the loaded child collections. Tenant
 * copies are built through a single private copy routine shared by cloneInstance and updateItem.
 * Host-dependent answers (parent, discovery item, cluster, native app-aware support) all go
 * through the lazily loaded host.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * JPQL and HQL queries must use the entity name HypervVirtualMachine, not the simple class name.
 * Field access means Hibernate reads and writes the fields directly, so the setters below run no
 * logic during loading.
 */
@Entity(name = "HypervVirtualMachine")
@Table(name = "hyperv_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine
        implements
            com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<HypervDiscoveryItem>,
            CanAssignToTenant, UnsupportedChildVersionTrackingAware, ProxyTransporterAware {

    //-----------------------------------Constants--------------------------------------

    public static final String COLUMN_BIOS_SERIAL_NUMBER = "biosSerialNumber";
    /**
     * These constants hold entity property names used to build queries. The dotted ones step
     * through the host association.
     */
    public static final String COLUMN_BIOS_GUID = "biosGuid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_VM_ID = "vmId";
    public static final String COLUMN_HOST = "host";

    /**
     * Path through host to its discovery item, so a query can filter VMs by discovery item without
     * loading hosts.
     */
    public static final String COLUMN_DI = "host.discoveryItem";
    public static final String COLUMN_VIRTUAL_NICS = "virtualNics";
    public static final String COLUMN_LOCATION = "configLocation";
    public static final String COLUMN_CLUSTER = "host.cluster";

    //-----------------------------------Variables--------------------------------------

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required, lazily loaded owner. The parent, discovery item, cluster and host-version checks
     * all read through it, so it must be set before those methods are called.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    private HypervHost host;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Supported", nullable = false)
    private Boolean supported;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "VmId", nullable = true)
    private String vmId;

    @Basic
    @Column(name = "BiosGuid", nullable = false)
    private String biosGuid;

    @Basic
    @Column(name = "BiosSerialNumber", nullable = false)
    private String biosSerialNumber;

    @Basic
    @Column(name = "ChassisAssetTag", nullable = false)
    private String chassisAssetTag;

    @Basic
    @Column(name = "ChassisSerialNumber", nullable = false)
    private String chassisSerialNumber;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Nullable. isPoweredOn treats a missing state as not powered on.
     */
    @Basic
    @Column(name = "PowerState", nullable = true)
    private VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    /**
     * supportsCbt compares this value against a threshold, so it must be set before that call.
     */
    @Basic
    @Column(name = "HwVersion", nullable = false)
    private Long hwVersion;

    @Basic
    @Column(name = "ConfigLocation", nullable = false)
    private String configLocation;

    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;

    /**
     * The disks own the relationship through their installedInVm field. Because cascade and orphan
     * removal are on, dropping a disk from this list deletes its row at flush time. The list is
     * loaded in name order.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
            orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks;

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
            orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics;

    /**
     * Unidirectional link stored as a HypervVmSavepointId column on the savepoint rows. The
     * created ASC ordering is what lets getLastSavepoint treat the final element as the newest.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "HypervVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Plain strings kept in the hyperv_IpAddress table, one row per address, keyed by
     * HypervVirtualMachineId.
     */
    @ElementCollection
    @JoinTable(name = "hyperv_IpAddress",
            joinColumns = @JoinColumn(name = "HypervVirtualMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddress;

    /**
     * A null value makes getOsType report UNKNOWN. Otherwise it decides between WINDOWS and LINUX.
     */
    @Basic
    @Column(name = "OsPlatformId", nullable = true)
    private Long osPlatformId;

    @Basic
    @Column(name = "Clustered", nullable = false)
    private Boolean clustered;

    /**
     * Nullable in the database. The getter maps null to UNKNOWN, so callers never see null.
     */
    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    /**
     * Cascades all operations, so saving or deleting the VM saves or deletes this record too.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId", nullable = true)
    private OriginalInfo originalInfo;

    @Basic
    @Column(name = "IsReplica", nullable = false)
    private Boolean isReplica;

    @Basic
    @Column(name = "VmGeneration")
    private String vmGeneration;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "TimeOfLastConfigurationChange")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime timeOfLastConfigurationChange;

    //--------------------------------Abstract and interface implemented methods----------

    @Override
    public boolean isAccessible() {
        // Both this VM's condition and the host's accessibility must hold, so a VM on an
        // inaccessible host is inaccessible even when its own condition is normal.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Builds a one-element set whose key is the BIOS GUID and the UUID joined by an
        // underscore. For example, biosGuid "G1" and uuid "U1" give "G1_U1".
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.HYPERV,
                        HypervConstants.TYPE.HYPERV_VM.name(), getBiosGuid() + "_" + getUuid(),
                        getName(), InventoryTypeService.toVid(this)));

    }

    @Override
    public String getPluginIdentifier() {
        // The UUID serves as the plugin-facing identifier.
        return getUuid();
    }

    @Override
    public HypervHost getHost() {
        return this.host;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return this.savepoints;
    }

    public void setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
    }

    @Override
    public Hierarchical getParent() {
        // The host is the parent in the hierarchy, the same object getHost returns.
        return this.host;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getCapacityKb() {
        // Uses a primitive long, so the sum starts at 0 and an empty disk list reports 0 KB. The
        // disk list must be non-null.
        long size = 0;
        List<VirtualDisk> virtualDisks = getVirtualDisks();

        for (VirtualDisk item : virtualDisks) {
            // Each disk's capacity is added in turn. For example, disks of 1024 KB and 2048 KB
            // give 3072 KB.
            size += item.getCapacityInKb();
        }

        return size;
    }

    @Override
    public Long getAllocatedKb() {
        // Same summation as getCapacityKb, but over allocated rather than provisioned space.
        long size = 0;
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            size += item.getAllocatedInKb();
        }

        return size;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return this.powerState;
    }

    @Override
    public Collection<String> getStorages() {
        // The set is pre-sized to the disk count. Because it is a set, two disks backed by the
        // same file name yield one entry.
        Set<String> storages = new HashSet<>(getVirtualDisks().size());

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            storages.add(item.getFileName());
        }

        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        // The set is sized to the NIC count. NICs without a network are skipped, and several NICs
        // on one network collapse to a single name.
        Set<String> networks = new HashSet<>(getVirtualNics().size());

        List<VirtualNic> virtualNics = getVirtualNics();
        for (VirtualNic item : virtualNics) {
            if (item.getNetwork() != null) {
                networks.add(item.getNetwork().getName());
            }
        }

        return networks;
    }

    @Override
    public String getSubType() {
        // Always returns null.
        return null;
    }

    public Long getSize() {
        return size;
    }

    public VirtualMachine setSize(final Long size) {
        this.size = size;
        return this;
    }

    public Integer getCoreCount() {
        return this.coreCount;
    }

    public Long getMemorySize() {
        return this.memorySize;
    }

    public Long getFlags() {
        return this.flags;
    }

    @Override
    public DateTime getAdded() {
        return this.added;
    }

    @Override
    public DateTime getUpdated() {
        return this.updated;
    }

    public VirtualMachine setId(Long id) {
        this.id = id;
        return this;
    }

    public VirtualMachine setName(final String name) {
        this.name = name;
        return this;
    }

    public VirtualMachine setPowerState(VmSummaryProvider.POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    public VirtualMachine setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public VirtualMachine setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public VirtualMachine setFlags(Long flags) {
        this.flags = flags;
        return this;
    }

    public VirtualMachine setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public VirtualMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public VirtualMachine setHost(final HypervHost host) {
        this.host = host;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public VirtualMachine setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getVmId() {
        return vmId;
    }

    public VirtualMachine setVmId(String vmId) {
        this.vmId = vmId;
        return this;
    }

    @Override
    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        // Always returns null. Only getVirtualDisks carries storage for this VM.
        return null;
    }

    public VirtualMachine setVirtualDisks(final List<VirtualDisk> virtualDisks) {
        this.virtualDisks = virtualDisks;
        return this;
    }

    @Override
    public List<VirtualNic> getVirtualNics() {
        return this.virtualNics;
    }

    public VirtualMachine setVirtualNics(final List<VirtualNic> virtualNics) {
        this.virtualNics = virtualNics;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public VirtualMachine setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public VirtualMachine setBiosGuid(String biosGuid) {
        this.biosGuid = biosGuid;
        return this;
    }

    public String getBiosSerialNumber() {
        return biosSerialNumber;
    }

    public VirtualMachine setBiosSerialNumber(String biosSerialNumber) {
        this.biosSerialNumber = biosSerialNumber;
        return this;
    }

    public String getChassisAssetTag() {
        return chassisAssetTag;
    }

    public VirtualMachine setChassisAssetTag(String chassisAssetTag) {
        this.chassisAssetTag = chassisAssetTag;
        return this;
    }

    public String getChassisSerialNumber() {
        return chassisSerialNumber;
    }

    public VirtualMachine setChassisSerialNumber(String chassisSerialNumber) {
        this.chassisSerialNumber = chassisSerialNumber;
        return this;
    }

    public String getConfigLocation() {
        return configLocation;
    }

    public VirtualMachine setConfigLocation(final String configLocation) {
        this.configLocation = configLocation;
        return this;
    }

    public Boolean getSupported() {
        return supported;
    }

    public VirtualMachine setSupported(final Boolean supported) {
        this.supported = supported;
        return this;
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        // Delegates to the host, so the host association must be set and loadable.
        return host.getDiscoveryItem();
    }

    @Override
    public String getLastSavepointUuid() {
        // Null or empty savepoints give null. Otherwise the last element is the newest because of
        // the created ASC ordering on the collection.
        return savepoints == null || savepoints.size() == 0 ? null
                : savepoints.get(savepoints.size() - 1).getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        // Same selection as getLastSavepointUuid, but returns the whole savepoint.
        return savepoints == null || savepoints.size() == 0 ? null
                : savepoints.get(savepoints.size() - 1);
    }

    public VirtualMachine setIpAddresses(List<String> ipAddresses) {
        this.ipAddress = ipAddresses;
        return this;
    }

    @Override
    public List<String> getIpAddresses() {
        // Returns an empty list in place of null, so callers can iterate without a null check. The
        // shared empty list cannot be modified.
        return ipAddress == null ? Collections.<String>emptyList() : ipAddress;
    }

    @Override
    public OS_TYPE getOsType() {

        // A null platform id means the guest OS was not identified.
        if (osPlatformId == null) {
            return OS_TYPE.UNKNOWN;
        }

        // Any platform that HypervUtils does not classify as Windows is reported as LINUX.
        return HypervUtils.isWindowsPlatform(osPlatformId) ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
    }

    @Override
    public boolean isWindowsPlatform() {
        // Goes through getOsType, so an unknown platform yields false.
        return getOsType().equals(OS_TYPE.WINDOWS);
    }

    @Override
    public boolean supportsCbt() {
        // The Long is unboxed for the comparison, so hwVersion must be set. A version of 50 gives
        // false and 51 gives true.
        return this.hwVersion > 50;
    }

    @Override
    public Boolean getCbtEnabled() {
        // Derived from the hardware version, not from a stored flag.
        return supportsCbt();
    }

    @Override
    public boolean isPoweredOn() {
        // Calling equals on the constant means a null power state gives false rather than failing.
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }

    public Long getOsPlatformId() {
        return osPlatformId;
    }

    public VirtualMachine setOsPlatformId(Long osPlatformId) {
        this.osPlatformId = osPlatformId;
        return this;
    }

    public Boolean getClustered() {
        return clustered;
    }

    public VirtualMachine setClustered(Boolean clustered) {
        this.clustered = clustered;
        return this;
    }

    @Override
    public boolean isClustered() {
        // Unboxes the Boolean, so clustered must be set. The column is non-null, so loaded rows
        // always carry a value.
        return clustered;
    }

    public boolean isNativeAppAwareModeSupport() {
        // Depends on both the host's version and this VM's platform id, so the answer can change
        // when the host is upgraded.
        return HypervUtils.isNativeAppAwareModeSupport(host.getVersion(), osPlatformId);
    }

    public boolean canIgnorePhysicalDisk() {
        // Decided by the host's version alone.
        return HypervUtils.canIgnorePhysicalDisk(host.getVersion());
    }

    public boolean hasSharedDisk() {
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        // Stops at the first shared disk. An empty disk list gives false.
        for (VirtualDisk disk : virtualDisks) {
            if (disk.isShared()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPhysicalDisk() {
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        // Stops at the first physical disk. An empty disk list gives false.
        for (VirtualDisk disk : virtualDisks) {
            if (disk.isPhysical()) {
                return true;
            }
        }
        return false;
    }


    @Override
    public REPLICATION_STATE getReplicationState() {
        // Rows saved without a replication state are reported as UNKNOWN.
        if (replicationState == null) {
            return REPLICATION_STATE.UNKNOWN;
        }
        return replicationState;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    public OriginalInfo getOriginalInfo() {
        return originalInfo;
    }

    public VirtualMachine setOriginalInfo(OriginalInfo originalInfo) {
        this.originalInfo = originalInfo;
        return this;
    }

    public VirtualMachine setIsReplica(Boolean isReplica) {
        this.isReplica = isReplica;
        return this;
    }

    @Override
    public boolean isReplica() {
        // Unboxes the Boolean, so isReplica must be set before the call.
        return isReplica;
    }

    @Override
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        // A savepoint is a candidate only when its hardware UUID is present and equals this VM's
        // BIOS GUID. A null hwUuid gives false.
        return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getBiosGuid());
    }

    public String getVmGeneration() {
        return vmGeneration;
    }

    public VirtualMachine setVmGeneration(String vmGeneration) {
        this.vmGeneration = vmGeneration;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VirtualMachine setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public DateTime getTimeOfLastConfigurationChange() {
        return timeOfLastConfigurationChange;
    }

    public VirtualMachine setTimeOfLastConfigurationChange(DateTime timeOfLastConfigurationChange) {
        this.timeOfLastConfigurationChange = timeOfLastConfigurationChange;
        return this;
    }

    @Override
    public String toString() {
        // Lists only the id, name, tenant vid and generation, so it never touches the lazy host or
        // child collections.
        return "VirtualMachine{" + "id=" + id + ", name='" + name + '\'' + ", masterTenantVid='"
                + masterTenantVid + '\'' + ", generation='" + vmGeneration + '\'' + '}';
    }

    //-----------------------------------CanAssignToTenant interface implemented methods--------------------------------------

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // Builds a fresh, unsaved VM with no id, owned by the given tenant and stamped as added
        // now. update then copies the scalar fields and leaves masterTenantVid untouched, so the
        // new tenant survives. Host, disks, NICs, savepoints, IP addresses, replication state,
        // original info and configuration-change time are not copied.
        VirtualMachine virtualMachine = new VirtualMachine()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        virtualMachine.update(this);
        return virtualMachine;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException for any other Identifiable type. This object keeps
        // its own id, tenant, added time and child collections, and only the scalar fields copied
        // by update change.
        update((VirtualMachine) newItem);
        return this;
    }

    //-----------------------------------Helpers--------------------------------------

    private void update(VirtualMachine vm) {
        // Copies scalar state from vm and sets updated to the current time, not vm's value.
        this.setBiosGuid(vm.getBiosGuid())
                .setBiosSerialNumber(vm.getBiosSerialNumber())
                .setConfigLocation(vm.getConfigLocation())
                .setClustered(vm.getClustered())
                .setChassisAssetTag(vm.getChassisAssetTag())
                .setChassisSerialNumber(vm.getChassisSerialNumber())
                .setCoreCount(vm.getCoreCount())
                .setFlags(vm.getFlags())
                .setHwVersion(vm.getHwVersion())
                .setIsReplica(vm.isReplica())
                .setMemorySize(vm.getMemorySize())
                .setName(vm.getName())
                .setOsPlatformId(vm.getOsPlatformId())
                .setPowerState(vm.getPowerState())
                .setSize(vm.getSize())
                .setSupported(vm.getSupported())
                .setUuid(vm.getUuid())
                .setVmId(vm.getVmId())
                .setVmGeneration(vm.getVmGeneration())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // Kept out of the chain because setCondition returns void and cannot continue it.
        this.setCondition(vm.getCondition());
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        // Checked first is the host's cluster, and checked second is the host itself. Both reads
        // load the lazy host.
        return getHost().getCluster();
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return getHost();
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // Delegates entirely to HypervUtils, passing this VM and the resolver. Any exception it
        // throws reaches the caller.
        return HypervUtils.getProxyTransporterFromVm(gr, this);
    }
}
