/*
 * Persists a discovered physical computer, with its OS, BIOS, memory and hardware children, and
 * exposes it through the generic virtual-machine contract so shared inventory, licensing, tenancy
 * and version-tracking code can treat it like a VM. Scalar hardware facts are stored as columns,
 * and CPUs, NICs, disks, volumes and video adapters are child rows owned through cascading lazy
 * one-to-many lists. Hypervisor-only features answer with null, false, an empty list or an
 * exception, and aggregates such as capacity and core count are summed from the child lists on
 * each call. Copying between instances goes through one private update routine shared by tenant
 * cloning and in-place refresh.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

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
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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

@Entity(name = "PhysicalMachine")
@Table(name = "physical_Machines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalMachine implements VirtualMachine, CanAssignToTenant, UnsupportedChildVersionTrackingAware, UnsupportedVersionTrackingAware, DiscoveryItemAware<PhysicalDiscoveryItem>, ProxyTransporterAware {

    /**
     * These constants hold entity property names, each matching its field's name, so queries can
     * refer to the mapped properties without spelling them inline.
     */
    public static final String COLUMN_BIOS_GUID = "biosGuid";
    public static final String COLUMN_HOST_NAME = "hostName";
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    private static final String BOCHS = "BOCHS";
    public static final String COLUMN_TYPE = "type";

    // general properties
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Nullable, lazily loaded link to the discovery item that found this machine; it also serves
     * as the hierarchy parent and its accessibility feeds isAccessible.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private PhysicalDiscoveryItem discoveryItem;

    // enums of TYPE
    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;
    /**
     * Persisted OS family; getOsType and getSubType derive their results from it, so the non-null
     * column is what keeps those calls from failing.
     */
    public enum TYPE {
        LINUX, WINDOWS
    }

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The address used to reach the machine, distinct from the reported hostName; getIpAddresses
     * and getHostNameOrIps are built from this single value, not from the ipAddress collection.
     */
    @Basic
    @Column(name = "HostnameOrIp", nullable = false)
    private String hostnameOrIp;

    @Basic
    @Column(name = "HostName", nullable = true)
    private String hostName;

    @Basic
    @Column(name = "OsName", nullable = true)
    private String osName;

    @Basic
    @Column(name = "OsVersion", nullable = true)
    private String osVersion;

    /**
     * BIOS GUID doubles as the machine's UUID, plugin identifier and licensing key, and is matched
     * against savepoint hardware UUIDs.
     */
    @Basic
    @Column(name = "BiosGuid", nullable = true)
    private String biosGuid;

    // enums of BIOS TYPE
    @Basic
    @Column(name = "BiosType", nullable = true)
    private BIOS_TYPE biosType;
    public enum BIOS_TYPE {
        BIOS, UEFI
    }

    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "MemoryType", nullable = true)
    private String memoryType;

    /**
     * Health state of this item; isAccessible calls isNormal on it, so it must be set before that
     * call.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Every machine must belong to a group; the join column is non-null.
     */
    @ManyToOne
    @JoinColumn(name = "PhysicalMachineGroupId", nullable = false)
    private PhysicalMachineGroup physicalMachineGroup;

    // properties from Cpu
    @OneToMany(
            cascade = CascadeType.ALL,
            orphanRemoval = true,
            fetch = FetchType.LAZY,
            mappedBy = "physicalMachine"
    )
    @OrderBy(clause = "id ASC")
    private List<Cpu> cpus;

    // properties from Nic
    @OneToMany(
            cascade = CascadeType.ALL,
            orphanRemoval = true,
            fetch = FetchType.LAZY,
            mappedBy = "physicalMachine"
    )
    @OrderBy(clause = "name ASC")
    private List<Nic> nics;

    // properties from Disk
    @OneToMany(
            cascade = CascadeType.ALL,
            orphanRemoval = true,
            fetch = FetchType.LAZY,
            mappedBy = "physicalMachine"
    )
    @OrderBy(clause = "name ASC")
    private List<Disk> disks;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "physicalMachine")
    @OrderBy(clause = "name ASC")
    private List<Volume> volumes;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "physicalMachine")
    @OrderBy(clause = "name ASC")
    private List<VideoAdapter> videoAdapters;

    /**
     * Timestamps are stored through a custom Hibernate type rather than a native date column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Stored core count, kept apart from getCoreCountOfCpus, which recomputes a total from the CPU
     * rows; update copies this stored value, not the computed one.
     */
    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    /**
     * IP addresses live in the separate physical_IpAddress table keyed by PhysicalMachineId; this
     * list is not copied by update or cloneInstance.
     */
    @ElementCollection
    @CollectionTable(name = "physical_IpAddress", joinColumns = {@JoinColumn(name = "PhysicalMachineId")})
    @Column(name = "IpAddress")
    private List<String> ipAddress;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public PhysicalMachine setId(Long id) {
        this.id = id;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public PhysicalMachine setType(TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public PhysicalMachine setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public PhysicalMachine setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public String getHostnameOrIp() {
        return hostnameOrIp;
    }

    public PhysicalMachine setHostnameOrIp(String hostnameOrIp) {
        this.hostnameOrIp = hostnameOrIp;
        return this;
    }

    public PhysicalMachineGroup getPhysicalMachineGroup() {
        return physicalMachineGroup;
    }

    public PhysicalMachine setPhysicalMachineGroup(PhysicalMachineGroup physicalMachineGroup) {
        this.physicalMachineGroup = physicalMachineGroup;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public PhysicalMachine setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public String getOsName() {
        return osName;
    }

    public PhysicalMachine setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public PhysicalMachine setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public PhysicalMachine setBiosGuid(String biosGuid) {
        this.biosGuid = biosGuid;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public PhysicalMachine setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public List<Cpu> getCpus() {
        return cpus;
    }

    public PhysicalMachine setCpus(List<Cpu> cpus) {
        this.cpus = cpus;
        return this;
    }

    /**
     * Substitutes an empty immutable list for null, so callers can iterate without a null check
     * but must not add to the returned value in that case.
     */
    public List<String> getIpAddress() {
        return ipAddress == null ? Collections.<String>emptyList() : ipAddress;
    }

    public PhysicalMachine setIpAddress(List<String> ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    public PhysicalMachine setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
        return this;
    }

    public List<VideoAdapter> getVideoAdapters() {
        return videoAdapters;
    }

    public PhysicalMachine setVideoAdapters(List<VideoAdapter> videoAdapters) {
        this.videoAdapters = videoAdapters;
        return this;
    }

    public BIOS_TYPE getBiosType() {
        return biosType;
    }

    public PhysicalMachine setBiosType(BIOS_TYPE biosType) {
        this.biosType = biosType;
        return this;
    }

    /**
     * Sums getCapacityInKb over the disk rows, returning 0 when the list is null; two disks of
     * 1048576 and 524288 KB give 1572864. Reading it initializes the lazy disks collection.
     */
    @Override
    public Long getCapacityKb() {
        long sizeInKb = 0L;
        if (disks != null) {
            for (Disk disk : disks)
                sizeInKb += disk.getCapacityInKb();
        }
        return sizeInKb;
    }

    /**
     * No allocation figure exists for a physical machine, so the shared no-data marker is returned
     * widened to long.
     */
    @Override
    public Long getAllocatedKb() {
        return (long) CommonConstants.NO_DATA;
    }

    /**
     * Adds up the CPU rows' core counts, returning 0 with no CPUs; CPUs of 4 and 8 cores give 12.
     * This can differ from the stored coreCount field.
     */
    public Integer getCoreCountOfCpus() {
        Integer coreCount = 0;
        if (cpus != null) {
            for (Cpu cpu : cpus) {
                coreCount += cpu.getCoreCount();
            }
        }
        return coreCount;
    }

    /**
     * Collects NIC IPs without duplicates while keeping first-seen order, checking with contains
     * before each add; NICs with IPs A, B, A give [A, B]. A null IP would be kept once like any
     * other value.
     */
    public List<String> getIpAddressOfNics() {
        List<String> ipAddressList = new ArrayList<>();
        if (nics != null) {
            for (Nic nic : nics) {
                if (!ipAddressList.contains(nic.getIp())) {
                    ipAddressList.add(nic.getIp());
                }
            }
        }
        return ipAddressList;
    }

    /**
     * No power state is tracked, so this is null, which makes isPoweredOn false.
     */
    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return null;
    }

    @Override
    public Collection<String> getStorages() {
        return null;
    }

    /**
     * Unlike most collection getters here, this keeps null when there are no NIC rows loaded as a
     * list; otherwise NIC names go into a hash set, so duplicate names collapse and order is not
     * kept.
     */
    @Override
    public Collection<String> getNetworks() {
        if (this.getNics() == null) {
            return null;
        } else {
            final Set<String> networks = new HashSet<>(this.getNics().size());
            for (final Nic nic : this.getNics()) {
                networks.add(nic.getName());
            }
            return networks;
        }
    }

    /**
     * Relies on type being non-null; the enum constant name, such as WINDOWS, is the subtype.
     */
    @Override
    public String getSubType() {
        return type.name();
    }

    public List<Nic> getNics() {
        return nics;
    }

    public PhysicalMachine setNics(List<Nic> nics) {
        this.nics = nics;
        return this;
    }

    public List<Disk> getDisks() {
        return disks;
    }

    public PhysicalMachine setDisks(List<Disk> disks) {
        this.disks = disks;
        return this;
    }

    @Override
    public DateTime getAdded() {
        return added;
    }

    public PhysicalMachine setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public PhysicalMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Integer getCoreCount() {
        return coreCount;
    }

    public PhysicalMachine setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public PhysicalMachine setSize(Long size) {
        this.size = size;
        return this;
    }

    public String getMemoryType() {
        return memoryType;
    }

    public PhysicalMachine setMemoryType(String memoryType) {
        this.memoryType = memoryType;
        return this;
    }

    /**
     * Defined purely as the complement of the workstation check, so any OS name not classified as
     * a workstation counts as a server.
     */
    public boolean isPhysicalServer() {
        return !isPhysicalWorkstation();
    }

    public boolean isPhysicalWorkstation() {
        return PhysicalUtils.isPhysicalWorkstation(getOsName());
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * Requires both a non-null condition and a non-null discovery item; the item's own
     * accessibility is only consulted when this machine's condition is normal.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && discoveryItem.isAccessible();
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
    public VirtualHost getHost() {
        return null;
    }

    @Override
    public Savepoint getLastSavepoint() {
        return null;
    }

    /**
     * Exposes the raw disk and volume lists, which may be null, whereas virtual NICs are always
     * reported as an empty list even when NIC rows exist.
     */
    @Override
    public List<? extends VmVirtualDisk> getVirtualDisks() {
        return disks;
    }

    @Override
    public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
        return volumes;
    }

    @Override
    public List<? extends VmVirtualNic> getVirtualNics() {
        return Collections.emptyList();
    }

    /**
     * Replication does not apply to physical machines; both the getter and setter throw instead of
     * returning a default.
     */
    @Override
    public REPLICATION_STATE getReplicationState() {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void setReplicationState(VirtualMachine.REPLICATION_STATE replicationState) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Builds a single licensing identifier whose unit type comes from the server/workstation
     * split; String.valueOf turns a null BIOS GUID into the text "null" rather than failing.
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        final PhysicalConstants.PM_TYPE physicalType = isPhysicalServer()
                ? PhysicalConstants.PM_TYPE.PM_SERVER
                : PhysicalConstants.PM_TYPE.PM_WORKSTATION;
        return CollectionUtils.set(new LicensedUnitIdentifier(
                CommonConstants.HvType.PHYSICAL,
                physicalType.name(),
                String.valueOf(biosGuid),
                getName(),
                InventoryTypeService.toVid(this)
        ));
    }

    @Override
    public String getUuid() {
        return biosGuid;
    }

    @Override
    public String getLastSavepointUuid() {
        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return null;
    }

    @Override
    public String getPluginIdentifier() {
        return getBiosGuid();
    }

    /**
     * Returns the one configured hostnameOrIp value wrapped in a list, not the persisted ipAddress
     * collection or the NIC addresses.
     */
    @Override
    public List<String> getIpAddresses() {
        return getHostNameOrIps();
    }

    public List<String> getHostNameOrIps() {
        return CollectionUtils.arl(hostnameOrIp);
    }

    /**
     * Any type other than WINDOWS maps to LINUX; a null type would throw here and in
     * isWindowsPlatform.
     */
    @Override
    public VirtualMachine.OS_TYPE getOsType() {
        return (getType().equals(TYPE.WINDOWS)) ? VirtualMachine.OS_TYPE.WINDOWS : VirtualMachine.OS_TYPE.LINUX;
    }

    @Override
    public boolean isWindowsPlatform() {
        return getOsType().equals(VirtualMachine.OS_TYPE.WINDOWS);
    }

    @Override
    public boolean isReplica() {
        return false;
    }

    /**
     * The savepoint must be non-null; a savepoint without a hardware UUID never matches, and
     * otherwise it matches only on exact equality with this machine's BIOS GUID.
     */
    @Override
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getBiosGuid());
    }

    /**
     * Stops at the first cluster disk found; false when disks are null or none are flagged.
     */
    public boolean hasClusterDisk() {
        if (disks != null) {
            for (Disk disk : disks) {
                if (disk.isClusterDisk()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only scalar fields are printed; the lazy relations and id are left out, so logging an
     * instance does not load child collections.
     */
    @Override
    public String toString() {
        return "PhysicalMachine{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", hostnameOrIp='" + hostnameOrIp + '\'' +
                ", hostName='" + hostName + '\'' +
                ", osName='" + osName + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", biosType='" + biosType + '\'' +
                ", biosGuid='" + biosGuid + '\'' +
                ", memorySize='" + memorySize + '\'' +
                ", memoryType='" + memoryType + '\'' +
                '}';
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public PhysicalMachine setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Creates a new unsaved instance for the given tenant, stamps added with the current time,
     * then copies the scalar fields through update, which also stamps updated. Id, discovery item,
     * group, child lists and IP addresses are not carried over, so the caller must set at least
     * the group before persisting.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        PhysicalMachine physicalMachine = new PhysicalMachine()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        physicalMachine.update(this);
        return physicalMachine;
    }

    /**
     * Refreshes this instance in place from another item; the argument must be a PhysicalMachine
     * or the cast throws ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        this.update((PhysicalMachine) newItem);
        return this;
    }

    /**
     * Copies the scalar hardware and OS fields through the fluent setters, then sets updated to
     * now. Condition is applied in a separate statement because setCondition returns void and
     * cannot join the chain.
     */
    private void update(PhysicalMachine physicalMachine) {
        this.setBiosGuid(physicalMachine.getBiosGuid()).setBiosType(physicalMachine.getBiosType()).setCoreCount(physicalMachine.getCoreCount()).setHostName(physicalMachine.getHostName()).setHostnameOrIp(physicalMachine.getHostnameOrIp()).setMemorySize(physicalMachine.getMemorySize()).setMemoryType(physicalMachine.getMemoryType()).setName(physicalMachine.getName()).setOsName(physicalMachine.getOsName()).setOsVersion(physicalMachine.getOsVersion()).setSize(physicalMachine.getSize()).setType(physicalMachine.getType()).setUpdated(DatetimeUtils.getCurrentDatetime());
        this.setCondition(physicalMachine.getCondition());
    }

    /**
     * Unsupported-version tracking uses the OS version as its key and reports this machine as the
     * only item to check, with no child and no second item.
     */
    @Override
    public boolean isUnsupported() {
        return PhysicalUtils.isAboveMaximumSupportedOsVersion(getOsName(), getOsVersion());
    }

    @Override
    public String getTrackingKey() {
        return getOsVersion();
    }

    @Override
    public boolean hasChildItem() {
        return false;
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        return this;
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return null;
    }

    /**
     * Changed-block tracking is never available for physical machines, so it is reported both as
     * disabled and unsupported.
     */
    @Override
    public Boolean getCbtEnabled() {
        return false;
    }

    @Override
    public boolean supportsCbt() {
        return false;
    }

    /**
     * Proxy transporter lookup is delegated to the shared physical utilities, passing this machine
     * along with the resolver; any exception propagates to the caller.
     */
    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        return PhysicalUtils.getProxyTransporterFromVm(gr, this);
    }

    @Override
    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }
}
