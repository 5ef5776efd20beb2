/*
 * JPA entity for one discovered vCloud virtual machine, stored in vcloud_VirtualMachines, with
 * fluent setters that return this so fields can be chained. The owning vApp is the link to the
 * rest of the model: the parent, the discovery item and the virtual center are all read through
 * it, so the vapp must be set before those methods or isAccessible are called. Totals such as
 * capacity, allocated size, datastore names and network names are computed on each call from the
 * disk and NIC lists rather than stored. The licensed unit identifier is built from morId and
 * instanceUuid.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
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
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, so the null-to-default logic
 * in getters such as getCbtEnabled and getReplicationState never changes what is persisted. The
 * entity name VcloudVirtualMachine is the name used in queries, and instances are held in the
 * read-write second-level cache.
 */
@Entity(name = "VcloudVirtualMachine")
@Table(name = "vcloud_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine,
        VirtualCenterAware, DiscoveryItemAware<VcloudDiscoveryItem> {

    public static final String IS_TEMPLATE_COLUMN = "isTemplate";
    public static final String NAME_COLUMN = "name";
    public static final String INSTANCE_UUID_COLUMN = "instanceUuid";
    public static final String HOST_COLUMN = "host";
    public static final String MOR_ID_COLUMN = "morId";
    public static final String VIRTUAL_NICS_COLUMN = "virtualNics";
    public static final String DATA_STORE_COLUMN = "configLocation";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    @Basic
    @Column(name = "MorId", nullable = true)
    private String morId;

    @Basic
    @Column(name = "InstanceUuid", nullable = true)
    private String instanceUuid;

    @Basic
    @Column(name = "VAppScopedLocalId", nullable = true)
    private String vAppScopedLocalId;

    /**
     * Declared not null in the table, and getTemplate returns it unchanged, so it can still be
     * null before the first persist.
     */
    @Basic
    @Column(name = "IsTemplate", nullable = false)
    private Boolean isTemplate;

    @Basic
    @Column(name = "Supported", nullable = false)
    private Boolean supported;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Nullable in the table; getCbtEnabled reports a null here as false.
     */
    @Basic
    @Column(name = "IsCbtEnabled", nullable = true)
    private Boolean isCbtEnabled;

    @Basic
    @Column(name = "PowerState", nullable = true)
    private VmSummaryProvider.POWER_STATE powerState;

    /**
     * The column holds 1024 characters; setAnnotation cuts input to 1023 so longer text fits.
     */
    @Basic
    @Column(name = "Annotation", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String annotation;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    @Basic
    @Column(name = "HwVersion", nullable = false)
    private Long hwVersion;

    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;
    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    /**
     * Eagerly loaded and nullable; getHostLid returns null when no host is set.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "HostId", nullable = true)
    private Host host;

    /**
     * Not null in the table, and getStorages dereferences it without a check, so it must be set
     * before that call.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreId", nullable = false)
    private Datastore configLocation;

    public enum NOT_SUPPORTED_REASON {
        ALL_DISKS_INDEPENDENT_OR_RDM_PHYSICAL,
        ALL_DISKS_LARGE_AND_LOW_HOST_VERSION,
        NO_DISKS,
        ONE_DISK_AT_PMEM_DATASTORE,
        NVDIMM_MODULE_PRESENT,
        VERSION_NOT_SUPPORT_FT,
        LU_NOT_SUPPORT_FT,
        VCLS_VM
    }

    /**
     * Stored by ordinal like NOT_SUPPORTED_REASON, so existing constants must keep their
     * positions.
     */
    public enum WARNING_REASON {
        DISK_INDEPENDENT_OR_RDM_PHYSICAL,
        DISK_LARGE_AND_LOW_HOST_VERSION
    }

    /**
     * Disks belong to this VM: save and delete cascade to them, and removing a disk from this list
     * deletes its row. The list is kept ordered by disk name.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks = new ArrayList<>();

    /**
     * NICs follow the same ownership rules as virtualDisks: cascaded, orphan-removed and ordered
     * by name.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics = new ArrayList<>();

    /**
     * The foreign key sits in the savepoint table, and rows are ordered by creation time
     * ascending. getLastSavepoint and getLastSavepointUuid depend on that order to treat the last
     * element as the newest. The list has no initializer and may be null.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VcloudVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    /**
     * Addresses are kept one per row in vcloud_IpAddress. The field may be null, and
     * getIpAddresses turns that into an empty list.
     */
    @ElementCollection
    @JoinTable(
            name="vcloud_IpAddress",
            joinColumns = @JoinColumn(name="VirtualMachineId")
    )
    @Column(name="IpAddress")
    private List<String> ipAddress;

    /**
     * Persisted as epoch milliseconds in a long column through the custom Hibernate type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "GuestId", nullable = true)
    private String guestId;

    @Basic
    @Column(name = "NotSupportedReason", nullable = true)
    private NOT_SUPPORTED_REASON notSupportedReason;

    @Basic
    @Column(name = "WarningReason", nullable = true)
    private WARNING_REASON warningReason;

    /**
     * Nullable; getReplicationState reports null as UNKNOWN.
     */
    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    /**
     * Must be set before isReplica() is called, because that method unboxes it to a primitive
     * boolean.
     */
    @Basic
    @Column(name = "IsReplica", nullable = false)
    private Boolean isReplica;

    @Basic
    @Column(name = "Deployed", nullable = false)
    private Boolean deployed;

    @Basic
    @Column(name = "Status", nullable = false)
    private String status;

    /**
     * The vApp is the parent in the hierarchy, and both the discovery item and the virtual center
     * are resolved through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VappId", nullable = false)
    private Vapp vapp;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageProfileId", nullable = false)
    private VdcStorageProfile storageProfile;


    public String getMorId() {
        return morId;
    }

    public VirtualMachine setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public VirtualMachine setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getVAppScopedLocalId() {
        return vAppScopedLocalId;
    }

    public VirtualMachine setVAppScopedLocalId(String vAppScopedLocalId) {
        this.vAppScopedLocalId = vAppScopedLocalId;
        return this;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public boolean isAccessible() {
        // True only when this VM's condition is normal and its parent vApp is accessible too. The
        // second check runs only if the first passes, and both need condition and vapp to be
        // non-null.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    public Long getSize() {
        return size;
    }

    @Override
    public Long getCapacityKb() {
        // Adds up the capacity of each disk in a long. An empty disk list gives 0, and for example
        // disks of 1024 and 2048 KB give 3072.
        long size = 0;
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            size += item.getCapacityInKb();
        }
        return size;
    }

    @Override
    public Long getAllocatedKb() {
        // Same summing pattern as getCapacityKb, but over each disk's allocated size.
        long size = 0;
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for ( VirtualDisk item : virtualDisks ) {
            size += item.getAllocatedInKb();
        }
        return size;
    }

    public VirtualMachine setSize(Long size) {
        this.size = size;
        return this;
    }

    public Integer getCoreCount() {
        return coreCount;
    }

    public VirtualMachine setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public VirtualMachine setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public Boolean getCbtEnabled() {
        // A null stored value counts as disabled.
        return isCbtEnabled == null ? false : isCbtEnabled;
    }

    public VirtualMachine setCbtEnabled(Boolean cbtEnabled) {
        isCbtEnabled = cbtEnabled;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualMachine setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public DateTime getAdded() {
        return added;
    }

    public VirtualMachine setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Overrides the interface setter with a covariant return so it can still be chained.
     */
    @Override
    public VirtualMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Boolean getTemplate() {
        return isTemplate;
    }

    public VirtualMachine setTemplate(Boolean template) {
        isTemplate = template;
        return this;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public void setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
    }

    public VirtualMachine setAnnotation(String annotation) {
        // Keeps at most the first 1023 characters. A 1500-character note is stored as its first
        // 1023, shorter text is stored unchanged, and null stays null.
        this.annotation = annotation == null ? annotation : StringUtils.substring(annotation, 0, 1023);
        return this;
    }

    public String getAnnotation() {
        return annotation;
    }

    public Long getFlags() {
        return flags;
    }

    public VirtualMachine setFlags(Long flags) {
        this.flags = flags;
        return this;
    }

    @Override
    public POWER_STATE getPowerState() {
        return powerState;
    }

    public VirtualMachine setPowerState(POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    public Boolean getSupported() {
        return supported;
    }

    public VirtualMachine setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public VirtualMachine setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public Datastore getConfigLocation() {
        return configLocation;
    }

    public VirtualMachine setConfigLocation(Datastore configLocation) {
        this.configLocation = configLocation;
        return this;
    }

    /**
     * The parent in the Hierarchical tree is the owning vApp, not the host.
     */
    @Override
    public Hierarchical getParent() {
        return vapp;
    }

    @Override
    public boolean supportsCbt() {
        // Unboxes hwVersion, which is not null in the table. Version 6 gives false and 7 gives
        // true.
        return hwVersion >= 7;
    }

    @Override
    public String getLastSavepointUuid() {
        // Null when there are no savepoints, or when the list is null. Otherwise it takes the uuid
        // of the last entry, which is the newest given the created-ascending order.
        return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1).getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public boolean isPoweredOn() {
        // Calling equals on the constant means a null power state yields false instead of
        // throwing.
        return POWER_STATE.ON.equals(getPowerState());
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    @Override
    public String getSubType() {
        return null;
    }

    public boolean isSameDiscoveryItem(VcloudDiscoveryItem di) {
        if (di == null)
            return false;
        // A null argument gives false. Otherwise it compares ids with this VM's discovery item,
        // which is reached through the vApp.
        return this.getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public String getPluginIdentifier() {
        // The morId is the identifier handed to the plugin layer.
        return getMorId();
    }

    public String getGuestId() {
        return guestId;
    }

    public VirtualMachine setGuestId(String guestId) {
        this.guestId = guestId;
        return this;
    }

    public NOT_SUPPORTED_REASON getNotSupportedReason() {
        return notSupportedReason;
    }

    public VirtualMachine setNotSupportedReason(NOT_SUPPORTED_REASON notSupportedReason) {
        this.notSupportedReason = notSupportedReason;
        return this;
    }

    public WARNING_REASON getWarningReason() {
        return warningReason;
    }

    public VirtualMachine setWarningReason(WARNING_REASON warningReason) {
        this.warningReason = warningReason;
        return this;
    }

    public Boolean isDeployed() {
        return deployed;
    }

    public VirtualMachine setDeployed(Boolean deployed) {
        this.deployed = deployed;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public VirtualMachine setStatus(String status) {
        this.status = status;
        return this;
    }

    public Vapp getVapp() {
        return vapp;
    }

    public VirtualMachine setVapp(Vapp vapp) {
        this.vapp = vapp;
        return this;
    }

    public VdcStorageProfile getStorageProfile() {
        return storageProfile;
    }

    public VirtualMachine setStorageProfile(VdcStorageProfile storageProfile) {
        this.storageProfile = storageProfile;
        return this;
    }

    @Override
    public Host getHost() {
        return host;
    }

    public VirtualMachine setHost(Host host) {
        this.host = host;
        return this;
    }

    @Override
    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    /**
     * Always returns null, so callers must handle a null list.
     */
    @Override
    public List<? extends Volume> getVirtualVolumes() {
        return null;
    }

    @Override
    public List<VirtualNic> getVirtualNics() {
        return virtualNics;
    }

    @Override
    public String getUuid() {
        // Always returns null; identity is carried by morId and instanceUuid instead.
        return null;
    }

    @Override
    public Collection<String> getStorages() {
        // Collects the datastore names as a set, so duplicates collapse. If the config is on ds1
        // and the disks are on ds1 and ds2, the result is {ds1, ds2}. The initial capacity is
        // sized from the disk count.
        Set<String> storages = new HashSet<>(getVirtualDisks().size());

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        storages.add(getConfigLocation().getName());
        for (VirtualDisk item : virtualDisks) {
            storages.add(item.getDatastore().getName());
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        // NICs with no network are skipped, and a network shared by several NICs appears once.
        Set<String> networks = new HashSet<>(getVirtualNics().size());
        List<VirtualNic> virtualNics = getVirtualNics();
        for (VirtualNic item : virtualNics) {
            if (item.getNetwork() != null) {
                networks.add(item.getNetwork().getName());
            }
        }
        return networks;
    }

    public VirtualMachine setIpAddresses(List<String> ipAddresses) {
        this.ipAddress = ipAddresses;
        return this;
    }

    public String getPrimaryIpAddress() {
        List<String> ipAddresses = getIpAddresses();
        // The first stored address is treated as the primary one; a null or empty address list
        // gives null.
        if (!ipAddresses.isEmpty()) {
            return ipAddresses.get(0);
        } else {
            return null;
        }
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public VirtualMachine setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    public String getHostLid() {
        // Returns the host's licensed unit identifier as a uuid string, or null when there is no
        // host.
        return host == null ? null : host.getLicensedUnitIdentifier().toUuid();
    }

    @Override
    public List<String> getIpAddresses() {
        return ipAddress == null ? Collections.emptyList() : ipAddress;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Returns a single-element set. Its key is morId and instanceUuid joined by an underscore,
        // so vm-12 with instance abc gives vm-12_abc, and a null part is written as the text null.
        return CollectionUtils.set(new LicensedUnitIdentifier(
                CommonConstants.HvType.VCLOUD,
                VcloudConstants.TYPE.VCLOUD_VM.name(),
                morId + "_" + instanceUuid,
                getName(),
                InventoryTypeService.toVid(this)));
    }

    @Override
    public OS_TYPE getOsType() {
        // A missing or empty guestId gives UNKNOWN. Any other guest that VcloudUtils does not
        // class as Windows is reported as LINUX.
        if (guestId == null || guestId.isEmpty()) {
            return OS_TYPE.UNKNOWN;
        } else {
            return VcloudUtils.isWindowsPlatform(guestId) ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
        }

    }

    @Override
    public boolean isWindowsPlatform() {
        // Goes through getOsType, so an unknown guest is reported as not Windows.
        return getOsType().equals(OS_TYPE.WINDOWS);
    }

    @Override
    public REPLICATION_STATE getReplicationState() {
        return replicationState == null ? REPLICATION_STATE.UNKNOWN: replicationState;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }
    public VirtualMachine setIsReplica(Boolean isReplica) {
        this.isReplica = isReplica;
        return this;
    }
    @Override
    public boolean isReplica() {
        return isReplica;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        // Delegates to the vApp, so the vapp must be set; otherwise this throws
        // NullPointerException.
        return getVapp().getDiscoveryItem();
    }

    @Override
    public VirtualCenter getVirtualCenter() {
        // Delegates to the vApp like getDiscoveryItem, with the same requirement that vapp is set.
        return getVapp().getVirtualCenter();
    }

    @Override
    public String toString() {
        // Only name and morId are printed, so building the string reads none of the lazy
        // associations.
        return new StringBuilder()
                .append("VirtualMachine{")
                .append("name='").append(name).append('\'')
                .append(", morId='").append(morId).append('\'')
                .append('}').toString();
    }
}
