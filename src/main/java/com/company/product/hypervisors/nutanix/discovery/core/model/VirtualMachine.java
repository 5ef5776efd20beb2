/*
 * JPA entity for one Nutanix virtual machine, stored in the nutanix_VirtualMachines table with
 * field access and a read-write second-level cache. Each VM must belong to a cluster and may point
 * to the host it currently runs on. It owns its virtual disks, NICs, savepoints and original-info
 * record through cascading associations, so saving or deleting the VM saves or deletes them too.
 * Capacity, storage names, network names and the shared or volume-group disk checks are computed
 * on demand from the disk and NIC lists. IP addresses are kept in one comma-joined column and
 * split again on read. The parent, discovery-item and version-check lookups all go through the
 * cluster.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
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
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "NutanixVirtualMachine")
@Table(name = "nutanix_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine,
        DiscoveryItemAware<NutanixDiscoveryItem>, UnsupportedChildVersionTrackingAware
{
    /**
     * These values are the Java field names, not the database column names (Name, Uuid, ClusterId,
     * HostId).
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_HOST = "host";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Optional physical host. The getHost override returns the cluster instead, so this is only
     * reachable through getCurrentHost.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = true)
    private NutanixHost host;

    /**
     * Required cluster. getParent, getHost, getDiscoveryItem and getFirstItemCheck all return or
     * dereference it, so it must be set before any of them is called.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private NutanixCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Supported", nullable = false)
    private Boolean supported;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "PowerState", nullable = false)
    private VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    /**
     * The owning side is VirtualDisk's installedInVm field. With orphanRemoval, a disk removed
     * from this list is deleted from its table. Name ordering applies when Hibernate loads the
     * list.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks;

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics;

    /**
     * Unidirectional mapping: the foreign key NutanixVmSavepointId lives in the savepoint table.
     * Ascending creation order puts the newest savepoint last, which getLastSavepoint and
     * getLastSavepointUuid rely on.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "NutanixVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    /**
     * Nullable in the database, but getReplicationState turns null into UNKNOWN.
     */
    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId", nullable = true)
    private OriginalInfo originalInfo;

    /**
     * All addresses joined with commas into one value of up to 4096 characters. It is written only
     * by setIpAddresses.
     */
    @Basic
    @Column(name = "IpAddress", nullable = true, length = 4096)
    private String ipAddress;

    /**
     * Stored as epoch milliseconds in a long column through the custom Hibernate type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The column is non-null and isReplica unboxes this field, so it must be set before isReplica
     * is called.
     */
    @Basic
    @Column(name = "IsReplica", nullable = false)
    private Boolean isReplica;

    /**
     * Returns the same value as getUuid.
     */
    public String getBiosUuid() {
        return uuid;
    }

    @Override
    public boolean isAccessible() {
        // True only when this VM's own condition is normal and its cluster is accessible. A null
        // condition throws here.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // A single-element set that identifies the VM for licensing by its uuid, name, the
        // NUTANIX_VM type name and its inventory vid.
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.NUTANIX, NutanixConstants.TYPE.NUTANIX_VM.name(), getUuid(), getName(), InventoryTypeService.toVid(this)));
    }

    @Override
    public String getPluginIdentifier() {
        return getUuid();
    }

    @Override
    public NutanixCluster getHost() {
        return this.cluster;
    }

    public NutanixHost getCurrentHost() {
        return host;
    }

    @Override
    public NutanixCluster getCluster() {
        return cluster;
    }

    public VirtualMachine setCluster(NutanixCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public VirtualMachine setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return cluster;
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
        // Adds up each disk's capacity. For example, disks of 1048576 and 2097152 KB give 3145728.
        // An empty list gives 0, and a null list throws.
        long size = 0;
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            size += item.getCapacityInKb();
        }
        return size;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocated size is not tracked, so the NO_DATA value is returned as a long.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }

    @Override
    public Collection<String> getStorages() {
        // The set removes duplicates: two disks in the same storage container add its name once.
        // Disks without a container are skipped.
        Set<String> storages = new HashSet<>(getVirtualDisks().size());
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks) {
            if (item.getStorageContainer() != null) {
                storages.add(item.getStorageContainer().getName());
            }
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        // Each network name appears once however many NICs use it. NICs without a network are
        // skipped.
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
        // This VM type has no subtype.
        return null;
    }

    public Integer getCoreCount() {
        return coreCount;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    @Override
    public DateTime getAdded() {
        return added;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public VirtualMachine setId(Long id) {
        this.id = id;
        return this;
    }

    public VirtualMachine setName(String name) {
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

    public VirtualMachine setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public VirtualMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public VirtualMachine setHost(NutanixHost host) {
        this.host = host;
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
    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    public VirtualMachine setVirtualDisks(List<VirtualDisk> virtualDisks) {
        this.virtualDisks = virtualDisks;
        return this;
    }

    @Override
    public List<VirtualNic> getVirtualNics() {
        return virtualNics;
    }

    public VirtualMachine setVirtualNics(List<VirtualNic> virtualNics) {
        this.virtualNics = virtualNics;
        return this;
    }

    public Boolean getSupported() {
        return supported;
    }

    public VirtualMachine setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        // Goes through the required cluster and throws if it is missing.
        return cluster.getDiscoveryItem();
    }

    @Override
    public String getLastSavepointUuid() {
        // Because of the ascending creation order, the last element is the newest. With savepoints
        // created at t1 < t2 < t3, this returns t3's uuid. A null or empty list gives null.
        return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size()-1).getUuid() : null;
    }

    @Override
    public Savepoint getLastSavepoint() {
        // Same selection as getLastSavepointUuid, but returns the whole savepoint.
        return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size()-1) : null;
    }

    public VirtualMachine setIpAddresses(List<String> ipAddresses) {
        if (ipAddresses != null && !ipAddresses.isEmpty()) {
            this.ipAddress = String.join(",", ipAddresses);
        } else {
            // Null or empty input stores null, so getIpAddresses returns an empty list rather than
            // one empty-string entry.
            this.ipAddress = null;
        }
        return this;
    }

    @Override
    public List<String> getIpAddresses() {
        // Splits the stored value on commas. The result from Arrays.asList is fixed-size, so
        // callers cannot add to or remove from it.
        return this.ipAddress == null ? Collections.emptyList() : Arrays.asList(this.ipAddress.split(","));
    }

    public String getPrimaryIpAddress() {
        // The primary address is simply the first one in the order given to setIpAddresses.
        List<String> ipAddresses = getIpAddresses();
        if (!ipAddresses.isEmpty()) {
            return ipAddresses.get(0);
        }
        return null;
    }

    public String getPrimaryMacAddress() {
        // Takes the first NIC in the list, which is name order when Hibernate loaded it. A null
        // list throws.
        List<VirtualNic> nics = this.getVirtualNics();
        if (!nics.isEmpty()) {
            return nics.get(0).getMac();
        }
        return null;
    }

    @Override
    public OS_TYPE getOsType() {
        // OS detection is not done for this VM type, so isWindowsPlatform is always false.
        return OS_TYPE.UNKNOWN;
    }

    @Override
    public boolean isWindowsPlatform() {
        return getOsType().equals(OS_TYPE.WINDOWS);
    }

    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE getReplicationState() {
        // Callers never get null, even though the column allows it.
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

    public boolean hasSharedDisk() {
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks) {
            // Returns on the first shared disk. An empty list gives false.
            if (disk.getShared()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAllSharedDisk() {
        // Starts at false, so an empty disk list gives false. [shared, shared] gives true, and
        // [shared, unshared] stops at the second disk and gives false.
        boolean hasAllSharedDisk = false;
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks) {
            hasAllSharedDisk = disk.getShared();
            if (!hasAllSharedDisk) {
                break;
            }
        }
        return hasAllSharedDisk;
    }

    public boolean hasOnVolumeGroupDisk() {
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks) {
            if (disk.getOnVolumeGroup()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAllVolumeGroupDisk() {
        // Same logic as hasAllSharedDisk: true only when there is at least one disk and every disk
        // is on a volume group.
        boolean hasAllVolumeGroup = false;
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks) {
            hasAllVolumeGroup = disk.getOnVolumeGroup();
            if (!hasAllVolumeGroup) {
                break;
            }
        }
        return hasAllVolumeGroup;
    }

    public VirtualMachine setIsReplica(Boolean isReplica) {
        this.isReplica = isReplica;

        return this;
    }

    @Override
    public boolean isReplica() {
        // Unboxing throws if isReplica was never set.
        return this.isReplica;
    }

    @Override
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        // A savepoint matches this VM when its hardware uuid equals this VM's uuid. A null
        // hardware uuid never matches.
        return savepoint.getHwUuid() != null
                && savepoint.getHwUuid().equals(getUuid());
    }

    @Override
    public boolean supportsCbt() {
        // CBT is always reported as supported, and getCbtEnabled returns this same true value.
        return true;
    }

    @Override
    public Boolean getCbtEnabled() {
        return supportsCbt();
    }

    @Override
    public String toString() {
        // Only plain columns are printed. The lazy host, cluster, disk, NIC and savepoint
        // associations are left out, so printing does not load them.
        return "VirtualMachine{" +
                "\nid=" + id +
                ",\n name='" + name + '\'' +
                ",\n supported=" + supported +
                ",\n uuid='" + uuid + '\'' +
                ",\n condition=" + condition +
                ",\n powerState=" + powerState +
                ",\n coreCount=" + coreCount +
                ",\n memorySize=" + memorySize +
                ",\n replicationState=" + replicationState +
                ",\n ipAddress='" + ipAddress + '\'' +
                '}';
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        // Version checks go first to the cluster. There is no second item to check.
        return getCluster();
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return null;
    }

    @Override
    public boolean isPoweredOn()
    {
        // Calls equals on the constant, so a null power state gives false instead of throwing.
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }
}
