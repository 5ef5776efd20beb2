/*
 * Maps one discovered VMware virtual machine to the vmware_VirtualMachines table as a cached
 * JPA/Hibernate entity and exposes it through the shared hypervisor VM interfaces. Most scalar
 * setters return this so calls can be chained, and the private update method uses that chain to
 * copy state from another instance for updateItem and cloneInstance. Size and location views
 * (capacity, allocated space, storages, networks) are computed on each call from the lazily loaded
 * disk and NIC collections, so they need an open persistence session or already-loaded lists. The
 * parent in the hierarchy is the first non-null of resource pool, cluster and host, and
 * datacenter, discovery item and accessibility are all derived from that parent.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.RealtimeReplicationAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;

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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "VmwareVirtualMachine")
@Table(name = "vmware_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine implements
        com.company.product.services.hypervisor.interfaces.VirtualMachine, CanAssignToTenant, UnsupportedChildVersionTrackingAware,
        DiscoveryItemAware<VmwareDiscoveryItem>, DatacenterAware, ItemMonitorable, ProxyTransporterAware, RealtimeReplicationAware {

    /**
     * Entity property names, not SQL column names, for building queries against this entity;
     * DATA_STORE_COLUMN points at the configLocation association and DATACENTER_COLUMN is a path
     * that goes through the host association.
     */
    public static final String IS_TEMPLATE_COLUMN = "isTemplate";
    public static final String NAME_COLUMN = "name";
    public static final String UUID_COLUMN = "uuid";
    public static final String INSTANCE_UUID_COLUMN = "instanceUuid";
    public static final String HOST_COLUMN = "host";
    public static final String CLUSTER_COLUMN = "cluster";
    public static final String FOLDER_COLUMN = "folder";
    public static final String RESOURCE_POOL_COLUMN = "resourcePool";
    public static final String MOR_ID_COLUMN = "morId";
    public static final String VIRTUAL_NICS_COLUMN = "virtualNics";
    public static final String DATA_STORE_COLUMN = "configLocation";
    public static final String DATACENTER_COLUMN = "host.datacenter";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    public static final String FIELD_ID = "id";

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
     * Persisted by ordinal in RtrNotSupportedReason, like the other reason enums, so the
     * declaration order of these four constants must stay fixed.
     */
    public enum RTR_NOT_SUPPORTED_REASON {
        VM_TEMPLATE,
        NO_IO_FILTER,
        ALL_DISKS_ARE_IDE,
        DIRECT_CONNECT;
    }

    /**
     * Also stored by ordinal, in WarningReason; it only adds to the order, so new constants go at
     * the end.
     */
    public enum WARNING_REASON {
        DISK_INDEPENDENT_OR_RDM_PHYSICAL,
        DISK_LARGE_AND_LOW_HOST_VERSION
    }

    public enum VM_TYPE_FILTER {
        ALL, VM, VM_TEMPLATE
    }


    public Boolean getHasSnapshot() {
        return hasSnapshot;
    }

    /**
     * Setters return this so they can be chained, as update and cloneInstance do; setHasSnapshot
     * is the last link of the chain in update.
     */
    public VirtualMachine setHasSnapshot(final Boolean hasSnapshot) {
        this.hasSnapshot = hasSnapshot;
        return this;
    }

    @Override
    public Integer getRpo() {
        return rpo;
    }

    public VirtualMachine setRpo(final Integer rpo) {
        this.rpo = rpo;
        return this;
    }

    @Override
    public Long getJournalSize() {
        return journalSize;
    }

    public VirtualMachine setJournalSize(final Long journalSize) {
        this.journalSize = journalSize;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public VirtualMachine setMorId(String morId) {
        this.morId = morId;
        return this;
    }


    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    public Long getSize() {
        return size;
    }

    @Override
    public Long getCapacityKb() {
        // Adds up the capacity of every disk in the lazily loaded list and starts from zero, so a
        // VM with no disks reports 0. For example, disks of 10485760 KB and 2097152 KB give
        // 12582912.
        long size = 0L;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            size += item.getCapacityInKb();
        }
        return size;
    }

    /**
     * Works like getCapacityKb but skips any disk whose file name
     * RealtimeReplicationUtils.isJournalDisk accepts. For example, a 10485760 KB data disk plus a
     * 1048576 KB journal disk gives 10485760.
     */
    public Long getRealtimeReplicationCapacityKb() {
        long size = 0L;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            if (RealtimeReplicationUtils.isJournalDisk(item.getFileName())) {
                continue;
            }
            size += item.getCapacityInKb();
        }
        return size;
    }


    @Override
    public Long getAllocatedKb() {
        // Adds up each disk's allocated KB rather than its capacity; an empty disk list yields 0.
        long size = 0L;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            size += item.getAllocatedInKb();
        }
        return size;
    }


    /**
     * Stores the persisted Size value, which is kept apart from the totals that getCapacityKb and
     * getAllocatedKb compute from the disks.
     */
    public VirtualMachine setSize(Long size) {
        this.size = size;
        return this;
    }

    public ResourcePool getResourcePool() {
        return resourcePool;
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

    public VirtualMachine setResourcePool(ResourcePool resourcePool) {
        this.resourcePool = resourcePool;
        return this;
    }

    @Override
    public Boolean getCbtEnabled() {
        return isCbtEnabled;
    }

    public VirtualMachine setCbtEnabled(Boolean cbtEnabled) {
        isCbtEnabled = cbtEnabled;
        return this;
    }

    @Override
    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        return null;
    }

    @Override
    public List<VirtualNic> getVirtualNics() {
        return virtualNics;
    }

    @Override
    public Long getId() {
        return id;
    }

    public VirtualMachine setId(Long id) {
        this.id = id;
        return this;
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
    public String getUuid() {
        return uuid;
    }

    public VirtualMachine setUuid(String uuid) {
        this.uuid = uuid;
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

    @Override
    public VirtualMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public EsxHost getHost() {
        return host;
    }

    public VirtualMachine setHost(EsxHost host) {
        this.host = host;
        return this;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public VirtualMachine setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    public Boolean getVmTemplate() {
        return isTemplate;
    }

    public VirtualMachine setVmTemplate(Boolean template) {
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
        // Keeps at most the first 1023 characters so the value fits the VARCHAR(1024) Annotation
        // column; null is stored as null. For example, a 2000-character note is saved as its first
        // 1023 characters.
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
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }

    public VirtualMachine setPowerState(VmSummaryProvider.POWER_STATE powerState) {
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

    public Boolean getRealtimeReplicationSupported() {
        // Returns false when the column is null, so callers never get a null from this getter,
        // while update copies that coerced value and not the raw null.
        return realtimeReplicationSupported != null && realtimeReplicationSupported;
    }

    public VirtualMachine setRealtimeReplicationSupported(Boolean realtimeReplicationSupported) {
        this.realtimeReplicationSupported = realtimeReplicationSupported;
        return this;
    }

    public VirtualMachine setRtrNotSupportedReason(RTR_NOT_SUPPORTED_REASON rtrNotSupportedReason) {
        this.rtrNotSupportedReason = rtrNotSupportedReason;
        return this;
    }

    public RTR_NOT_SUPPORTED_REASON getRtrNotSupportedReason() {
        return rtrNotSupportedReason;
    }

    public VirtualMachineIdentityInfo getIdentityInfo() {
        return identityInfo;
    }

    public VirtualMachine setIdentityInfo(VirtualMachineIdentityInfo identityInfo) {
        this.identityInfo = identityInfo;
        return this;
    }

    @Override
    public Cluster getCluster() {
        return cluster;
    }

    public VirtualMachine setCluster(Cluster cluster) {
        this.cluster = cluster;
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

    public Folder getFolder() {
        return folder;
    }

    public VirtualMachine setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public VirtualMachine setTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    public String getRealtimeSessionId() {
        return realtimeSessionId;
    }

    public VirtualMachine setRealtimeSessionId(String realtimeSessionId) {
        this.realtimeSessionId = realtimeSessionId;
        return this;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public Hierarchical getParent() {
        // Returns the first non-null of resource pool, cluster and host, in that order. A VM that
        // has both a resource pool and a cluster therefore reports the resource pool as its
        // parent; it returns null when none of the three is set.
        return (Hierarchical) ObjectUtils.firstNonNull(resourcePool, cluster, host);
    }

    @Override
    public Datacenter getDatacenter() {
        // Walks the same parent order as getParent. The last branch casts to EsxHost, so when both
        // the resource pool and the cluster are null the datacenter is taken from the host.
        Hierarchical parent = getParent();
        return parent instanceof ResourcePool ? ((ResourcePool) parent).getDatacenter() :
                parent instanceof Cluster ? ((Cluster) parent).getDatacenter() :
                        ((EsxHost) parent).getDatacenter();
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Reaches the discovery item through getDatacenter, so it depends on the same parent chain
        // being present.
        return getDatacenter().getDiscoveryItem();
    }

    @Override
    public boolean supportsCbt() {
        // CBT counts as supported from virtual hardware version 7 up. For example, version 4 gives
        // false and 13 gives true; the Long is unboxed, and the column is declared non-null.
        return hwVersion >= 7L;
    }

    @Override
    public String getLastSavepointUuid() {
        // Savepoints are mapped with created ASC ordering, so the last element is the most
        // recently created one; a null or empty list gives null.
        return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size() - 1).getUuid() : null;
    }

    @Override
    public Savepoint getLastSavepoint() {
        return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size() - 1) : null;
    }

    @Override
    public boolean isPoweredOn() {
        // Comparing through the constant's equals means a null power state gives false instead of
        // throwing.
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }

    public String getHostLid() {
        // Converts the host's licensed unit identifier to its UUID form, and returns null when the
        // VM has no host.
        return host == null ? null : host.getLicensedUnitIdentifier().toUuid();
    }

    @Override
    public boolean isAccessible() {
        // Needs a normal condition here and also an accessible parent, so an inaccessible host,
        // cluster or pool makes the VM inaccessible too.
        return getCondition().isNormal() && getParent().isAccessible();
    }


    /**
     * On the first call this wraps the incoming info in a new identity entity; after that it
     * updates the existing one in place, so the row already linked through IdentityInfoId stays in
     * use.
     */
    public void updateIdentityInfo(VmIdentityInfo identityInfo) {
        if (getIdentityInfo() == null) {
            setIdentityInfo(new VirtualMachineIdentityInfo(identityInfo));
        } else {
            getIdentityInfo().update(identityInfo);
        }
    }

    /**
     * A null config clears the link, and orphanRemoval on the mapping deletes the old row.
     * Otherwise the code either builds a first copy or updates the existing entity in place, so
     * the same row is reused.
     */
    public void updateFaultToleranceInfo(FaultToleranceConfigInfo activeFtConfig) {
        if (activeFtConfig == null) {
            setFaultToleranceConfigInfo(null);
        } else if (faultToleranceConfigInfo == null) {
            faultToleranceConfigInfo = new FaultToleranceConfigInfo(activeFtConfig);
        } else {
            faultToleranceConfigInfo.update(activeFtConfig);
        }
    }

    /**
     * Compares this VM's discovery item with the given one by id.
     *
     * @param di discovery item, may be null.
     * @return true if both refer to the same discovery item, false for null.
     */
    public boolean isSameDiscoveryItem(VmwareDiscoveryItem di) {
        if (di == null) {
            return false;
        }
        // Uses equals on the ids rather than ==, because boxed Long values outside the
        // small-integer cache are separate objects.
        return getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    public Collection<String> getStorages() {
        // Builds the set from the config location's datastore plus each disk's datastore, so
        // repeated names collapse into one. For example, config on ds1 and disks on ds1 and ds2
        // give {ds1, ds2}. Both configLocation and every disk datastore must be non-null.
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
        // NICs that have no network are skipped, and duplicate network names collapse in the set.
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
        // Only an explicit TRUE counts as a template; a null flag reports the regular VM subtype.
        return Boolean.TRUE.equals(isTemplate) ? VmwareConstants.VM_TYPE.TEMPLATE.toString() : VmwareConstants.VM_TYPE.VM.toString();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Returns a one-element set whose key joins morId, instanceUuid and uuid with underscores.
        // For example, m1, i1 and u1 give m1_i1_u1; a null part is written as the text null by
        // string concatenation.
        return CollectionUtils.set(new LicensedUnitIdentifier(
                CommonConstants.HvType.VMWARE,
                VmwareConstants.TYPE.VM.name(),
                morId + "_" + instanceUuid + "_" + uuid,
                getName(),
                InventoryTypeService.toVid(this)
        ));
    }


    @Override
    public String getPluginIdentifier() {
        // The managed object reference id doubles as the plugin identifier.
        return getMorId();
    }

    public VirtualMachine setIpAddresses(List<String> ipAddresses) {
        this.ipAddress = ipAddresses;
        return this;
    }

    @Override
    public List<String> getIpAddresses() {
        // Never returns null: when no addresses are stored it returns the shared immutable empty
        // list.
        return this.ipAddress == null ? Collections.<String>emptyList() : this.ipAddress;
    }

    public String getPrimaryIpAddress() {
        // The first stored address is treated as primary; with no addresses the result is null.
        List<String> ipAddresses = getIpAddresses();
        if (!ipAddresses.isEmpty()) {
            return ipAddresses.get(0);
        }
        return null;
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

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VirtualMachine setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Generated by the database on insert (IDENTITY strategy), so it stays null until the entity
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "InstanceUuid", nullable = true)
    private String instanceUuid;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    @Basic
    @Column(name = "isTemplate", nullable = false)
    private Boolean isTemplate;

    @Basic
    @Column(name = "Supported", nullable = false)
    private Boolean supported;

    @Basic
    @Column(name = "RealtimeReplicationSupported", nullable = true)
    private Boolean realtimeReplicationSupported;

    @Basic
    @Column(name = "RtrNotSupportedReason", nullable = true)
    private RTR_NOT_SUPPORTED_REASON rtrNotSupportedReason;

    /**
     * Stored by ordinal like the other enum columns; isAccessible reads it and expects it to be
     * non-null.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "IsCbtEnabled", nullable = true)
    private Boolean isCbtEnabled;

    @Basic
    @Column(name = "PowerState", nullable = true)
    private VmSummaryProvider.POWER_STATE powerState;

    /**
     * The column length matches the 1023-character cut made in setAnnotation.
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
     * Loaded eagerly and cascaded with every operation, so the identity row is saved, merged and
     * removed together with the VM.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "IdentityInfoId", nullable = true)
    private VirtualMachineIdentityInfo identityInfo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    /**
     * The host is fetched eagerly while the cluster, resource pool and folder are lazy; getParent
     * checks the lazy resource pool and cluster before the host.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "EsxHostId", nullable = true)
    private EsxHost host;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ResourcePoolId", nullable = true)
    private ResourcePool resourcePool;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId", nullable = true)
    private Folder folder;

    /**
     * Owned by VirtualDisk.installedInVm and ordered by disk name. orphanRemoval deletes disks
     * taken out of the list, and the list starts empty so the size totals work on a new instance.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks = new ArrayList<>(2);

    /**
     * Same ownership and ordering as the disks: NICs removed from this list are deleted when the
     * VM is flushed.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics = new ArrayList<>(2);

    /**
     * Mapped one-to-many through a join column on the savepoint side. Its created ASC ordering is
     * what getLastSavepoint and getLastSavepointUuid rely on to find the most recent entry.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VmwareVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    /**
     * Stored as epoch milliseconds in a long column through the custom Hibernate type; Updated
     * uses the same type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Kept in the separate vmware_IpAddress table keyed by VmwareVirtualMachineId. It can be null,
     * and getIpAddresses turns that into an empty list.
     */
    @ElementCollection
    @JoinTable(name = "vmware_IpAddress", joinColumns = @JoinColumn(name = "VmwareVirtualMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddress;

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
     * Nullable, and getReplicationState reports a null value as UNKNOWN.
     */
    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId", nullable = true)
    private OriginalInfo originalInfo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreId", nullable = false)
    private Datastore configLocation;

    /**
     * Cascades only persist and merge, so deleting a VM leaves its tags in place while new or
     * detached tags are saved with it.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_VirtualMachineTags", joinColumns = @JoinColumn(name = "Id"))
    private List<Tag> tags;


    /**
     * orphanRemoval deletes the fault-tolerance row once updateFaultToleranceInfo clears or
     * replaces this reference.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "FtInfoId", nullable = true)
    private FaultToleranceConfigInfo faultToleranceConfigInfo;

    /**
     * Declared non-null because isReplica unboxes it straight to a primitive.
     */
    @Basic
    @Column(name = "IsReplica", nullable = false)
    private Boolean isReplica;

    @Basic
    @Column(name = "IsRealtimeReplication", nullable = true)
    private Boolean isRealtimeReplicationReplica;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Holds the template flag from before the latest change; isVmTypeChanged compares it with
     * isTemplate.
     */
    @Basic
    @Column(name = "IsVmTemplatePrevious")
    private Boolean isVmTemplatePrevious;

    @Basic
    @Column(name = "RealtimeSessionId", nullable = true)
    private String realtimeSessionId;

    @Basic
    @Column(name = "RPO", nullable = true)
    private Integer rpo;

    @Basic
    @Column(name = "JournalSize", nullable = true)
    private Long journalSize;

    /**
     * Whether the VM has a snapshot.
     */
    @Basic
    @Column(name = "HasSnapshot", nullable = true)
    private Boolean hasSnapshot;

    @Override
    public OS_TYPE getOsType() {
        // A null or empty guest id gives UNKNOWN. Any other guest id is WINDOWS when VmwareUtils
        // recognises it and LINUX otherwise, so every non-Windows guest is reported as LINUX.
        if (guestId == null || guestId.isEmpty()) {
            return OS_TYPE.UNKNOWN;
        }
        return VmwareUtils.isWindowsPlatform(guestId)
                ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
    }

    @Override
    public boolean isWindowsPlatform() {
        return getOsType().equals(OS_TYPE.WINDOWS);
    }

    @Override
    public REPLICATION_STATE getReplicationState() {
        // Rows with no stored replication state read as UNKNOWN, so callers never see null.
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

    public FaultToleranceConfigInfo getFaultToleranceConfigInfo() {
        return faultToleranceConfigInfo;
    }

    public VirtualMachine setFaultToleranceConfigInfo(FaultToleranceConfigInfo faultToleranceConfigInfo) {
        this.faultToleranceConfigInfo = faultToleranceConfigInfo;
        return this;
    }

    @Override
    public boolean isReplica() {
        return isReplica;
    }

    public Boolean isRealtimeReplicationReplica() {
        return isRealtimeReplicationReplica;
    }

    public VirtualMachine setRealtimeReplicationReplica(Boolean isRealtimeReplicationReplica) {
        this.isRealtimeReplicationReplica = isRealtimeReplicationReplica;
        return this;
    }

    @Override
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        // A savepoint belongs to this VM when its hardware UUID equals this VM's uuid; a savepoint
        // with no hardware UUID never matches.
        return savepoint.getHwUuid() != null
                && savepoint.getHwUuid().equals(getUuid());
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy gets a freshly cloned identity info, the current time as its added date and the
        // given tenant; update then copies the scalar state. Id, host, cluster, pool, folder,
        // datastore, disks, NICs, savepoints, tags, IPs and the realtime session fields are left
        // unset, and identityInfo must be present on the source.
        VirtualMachine virtualMachine = new VirtualMachine()
                .setIdentityInfo(new VirtualMachineIdentityInfo(identityInfo.cloneVmIdentityInfo()))
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);

        virtualMachine.update(this);

        return virtualMachine;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The argument must be this VirtualMachine type, because the cast throws
        // ClassCastException for any other Identifiable.
        update((VirtualMachine) newItem);
        return this;
    }

    @Override
    public boolean isVmTemplate() {
        // Unboxes the template flag, which the column declares non-null.
        return getVmTemplate();
    }

    public boolean getVmTemplatePrevious() {
        return this.isVmTemplatePrevious;
    }

    public VirtualMachine setVmTemplatePrevious(boolean vmTemplatePrevious) {
        isVmTemplatePrevious = vmTemplatePrevious;
        return this;
    }

    private void update(VirtualMachine vm) {
        // Copies scalar state only, and stamps updated with the current time instead of copying
        // it. Associations, ids, IPs, replication state, original info, fault-tolerance info, rpo,
        // journal size, session id and tenant are left as they are on this instance.
        setName(vm.getName())
                .setPowerState(vm.getPowerState())
                .setUuid(vm.getUuid())
                .setInstanceUuid(vm.getInstanceUuid())
                .setMorId(vm.getMorId())
                .setVmTemplate(vm.isVmTemplate())
                .setVmTemplatePrevious(vm.getVmTemplatePrevious())
                .setSupported(vm.getSupported())
                .setCbtEnabled(vm.getCbtEnabled())
                .setAnnotation(vm.getAnnotation())
                .setCoreCount(vm.getCoreCount())
                .setMemorySize(vm.getMemorySize())
                .setHwVersion(vm.getHwVersion())
                .setFlags(vm.getFlags())
                .setSize(vm.getSize())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setGuestId(vm.getGuestId())
                .setNotSupportedReason(vm.getNotSupportedReason())
                .setWarningReason(vm.getWarningReason())
                .setIsReplica(vm.isReplica())
                .setRealtimeReplicationReplica(vm.isRealtimeReplicationReplica())
                .setRealtimeReplicationSupported(vm.getRealtimeReplicationSupported())
                .setRtrNotSupportedReason(vm.getRtrNotSupportedReason())
                .setHasSnapshot(vm.getHasSnapshot());
        // Called on its own line because setCondition returns void and cannot take part in the
        // chain.
        setCondition(vm.getCondition());
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        // Version tracking first checks the host's vCenter and then the host itself, and a VM with
        // no host yields null for the first check.
        return getHost() != null ? getHost().getVirtualCenter() : null;
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return getHost();
    }

    public boolean isVmTypeChanged() {
        // True when the current template flag differs from the stored previous one, for example
        // when a VM has been converted to a template; both values are unboxed.
        return this.isVmTemplate() != this.getVmTemplatePrevious();
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // Picking the proxy transporter is delegated to VmwareUtils, which receives the resolver
        // together with this VM.
        return VmwareUtils.getProxyTransporterFromVm(gr, this);
    }

    @Override
    public String toString() {
        // Reads only scalar fields, so printing never loads any lazy association.
        return "VirtualMachine{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", instanceUuid='" + instanceUuid + '\'' +
                ", morId='" + morId + '\'' +
                ", isTemplate=" + isTemplate +
                ", condition=" + condition +
                ", realtimeSessionId='" + realtimeSessionId + '\'' +
                ", rpo='" + rpo + '\'' +
                ", journalSize='" + journalSize + '\'' +
                '}';
    }
}
