/*
 * Persists one discovered VMware ESX host as a JPA entity and adapts it to the product's host,
 * tenant, licensing, monitoring and version-tracking interfaces. Discovery fills a host through
 * chained setters, which also translate the vim25 power and connection enums into local enums. On
 * resynchronisation, sameInfo checks whether anything changed and update copies the same fields
 * across while stamping the update time. Connection details such as port, credentials and, for
 * standalone hosts, the address come from the discovery item of the virtual center, or of the
 * datacenter when there is none. Identity details live in a separate cascaded row and are
 * recombined with the host's own name, ids and hostname on each read.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;

import java.util.List;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Mapped with field access, so Hibernate reads and writes the fields directly and the setters'
 * side effects do not run on load; the read-write second-level cache keeps cached copies in step
 * with committed changes.
 */
@Entity
@Table(name = "vmware_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class EsxHost implements VirtualHost, CanAssignToTenant, DatacenterAware,
        UnsupportedVersionTrackingAware, DiscoveryItemAware<VmwareDiscoveryItem>, ItemMonitorable {
    /**
     * Property names for building queries against this entity. Each must match a Java field name,
     * not a column name, so renaming a field means updating its constant too;
     * COLUMN_MASTER_TENANT_VID also holds the field name.
     */
    public static final String FIELD_HOSTNAME = "hostname";
    public static final String FIELD_DATACENTER = "datacenter";
    public static final String FIELD_VIRTUAL_CENTER = "virtualCenter";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_MOR_ID = "morId";
    public static final String FIELD_FOLDER = "folder";
    public static final String FIELD_CLUSTER = "cluster";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ID = "id";


    /**
     * Assigned by the database identity column on insert, so it stays null on a new or cloned host
     * until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    /**
     * Feeds isAccessible together with the parent's accessibility, and is copied and compared
     * during synchronisation like the discovered fields.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long    memorySize;

    @Basic
    @Column(name = "Hostname", nullable = false)
    private String  hostname;

    /**
     * Comma-separated address list; getPrimaryAddress takes its first entry, and getAddresses
     * splits it and may append the hostname.
     */
    @Basic
    @Column(name = "IpAddresses", nullable = false)
    private String  ipaddresses;

    /**
     * Nullable because the vim25 overload of setPowerState leaves it untouched for states it does
     * not map, so a new host can stay without a power state.
     */
    @Basic
    @Column(name = "PowerState", nullable = true)
    private PowerState  powerState;

    @Basic
    @Column(name = "NativeState", nullable = true)
    private NativeState nativeState;

    /**
     * MAINTENANCE is not produced by any mapping in this class; only the enum setter can store it.
     */
    public enum PowerState {
        ON, OFF, STANDBY, MAINTENANCE, UNKNOWN
    }

    /**
     * Filled only through setNativeState, which maps null and unrecognised vim25 states to
     * UNKNOWN.
     */
    public enum NativeState {
        CONNECTED, DISCONNECTED, NOT_RESPONDING, UNKNOWN
    }

    // bit 0: free ESX, bit 1: managed
    @Basic
    @Column(name = "Flags", nullable = false)
    private Integer flags = 0;

    /**
     * Cascade ALL with eager fetch means the identity row is saved, merged and removed together
     * with the host and is always loaded with it; getIdentityInfo depends on that.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "IdentityInfoId", nullable = true)
    private EsxHostIdentityInfo identityInfo;

    @Basic
    @Column(name = "HwVersion", nullable = false)
    private Long hwVersion;

    /**
     * Cascade is REFRESH only, so saving a host does not persist its networks; each Network in the
     * list must already be managed or persisted on its own. The same applies to datastores below.
     */
    @ManyToMany(cascade = {CascadeType.REFRESH}, fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_HostNetworks", joinColumns = @JoinColumn(name = "Id"))
    @OrderBy("id ASC")
    private List<Network> networks;

    @ManyToMany(cascade = {CascadeType.REFRESH}, fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_HostDatastores", joinColumns = @JoinColumn(name = "Id"))
    @OrderBy("id ASC")
    private List<Datastore> datastores;

    /**
     * Null marks a standalone host (see isStandalone), which switches getDiscoveryItem,
     * getPrimaryAddress and getAddresses over to the datacenter's discovery item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = true)
    private VirtualCenter virtualCenter;

    /**
     * Required column and the last fallback of getParent, and the discovery item source for
     * standalone hosts.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId", nullable = true)
    private Folder folder;

    /**
     * Stored through a custom Hibernate type; cloneInstance sets added to the current time and
     * update resets updated each time it runs.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "ThreadCount", nullable = true)
    private Integer threadCount;

    /**
     * Tenant key of the owning master tenant, set on clones by cloneInstance and printed by
     * toString.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String  masterTenantVid;

    public EsxHost() {
    }

    public Cluster getCluster() {
        return cluster;
    }

    public EsxHost setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public EsxHost setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    public Integer getFlags() {
        return flags;
    }

    public EsxHost setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    public EsxHost setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public EsxHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public EsxHost setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public EsxHost setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public EsxHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Read from the discovery item on every call, so it changes when that item's port changes;
     * there is no stored port on the host.
     */
    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    public EsxHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public EsxHost setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public EsxHost setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    /**
     * Overload taking the vim25 CPU package count as a short and widening it; update relies on the
     * Integer overload instead.
     */
    public EsxHost setSocketCount(short numCpuPackages) {
        this.socketCount = (int) numCpuPackages;
        return this;
    }

    public Integer getThreadCount() {
        return threadCount;
    }

    /**
     * The only setter takes a short, which is why update copies the Integer count directly.
     */
    public EsxHost setThreadCount(short numCpuThreads) {
        this.threadCount = (int) numCpuThreads;
        return this;
    }

    public List<Network> getNetworks() {
        return networks;
    }

    public EsxHost setNetworks(List<Network> networks) {
        this.networks = networks;
        return this;
    }

    public List<Datastore> getDatastores() {
        return datastores;
    }

    public EsxHost setDatastores(List<Datastore> datastores) {
        this.datastores = datastores;
        return this;
    }

    public PowerState getPowerState() {
        return powerState;
    }

    public EsxHost setPowerState(PowerState powerState) {
        this.powerState = powerState;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public EsxHost setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public EsxHost setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public String getIpaddresses() {
        return ipaddresses;
    }

    public EsxHost setIpaddresses(String ipaddresses) {
        this.ipaddresses = ipaddresses;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public EsxHost setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public EsxHost setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public EsxHost setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Picks the first non-null of folder, cluster and datacenter, so a host inside a folder
     * reports the folder even when it also belongs to a cluster.
     */
    @Override
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(folder, cluster, datacenter);
    }

    /**
     * A host is accessible only when its own condition is normal and its parent is accessible, so
     * the check walks up the hierarchy. It expects both condition and a parent to be set.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Sets or clears bit 0 without touching other bits: flags 2 becomes 3 with true, and 3 becomes
     * 2 with false.
     */
    public EsxHost setFreeEsx(boolean isFree) {
        flags = isFree ? (flags | 1) : (flags & ~1);
        return this;
    }

    public boolean isFreeEsx() {
        return (flags & 1) == 1;
    }

    /**
     * Same pattern on bit 1: flags 1 becomes 3 with true, and 3 becomes 1 with false.
     */
    public EsxHost setManaged(boolean isManaged) {
        flags = isManaged ? (flags | 2) : (flags & ~2);
        return this;
    }

    public boolean isManaged() {
        return (flags & 2) == 2;
    }

    public NativeState getNativeState() {
        return nativeState;
    }

    /**
     * A host managed by a virtual center shares that center's discovery item; a standalone host
     * uses its datacenter's. With neither set this throws.
     */
    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return virtualCenter != null ? virtualCenter.getDiscoveryItem() : datacenter.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    /**
     * Compares by discovery item id, so two item objects loaded separately still match; a null
     * argument is simply not the same item.
     */
    public boolean isSameDiscoveryItem(VmwareDiscoveryItem di) {
        if (di == null) {
            return false;
        }
        return getDiscoveryItem().getId().equals(di.getId());
    }

    public boolean isStandalone() {
        return virtualCenter == null;
    }

    public String getPrimaryAddress() {
        if (isStandalone()) {
            return getDiscoveryItem().getHost();
        }

        if (ipaddresses == null || ipaddresses.isEmpty()) {
            return hostname;
        }

        // Commons Lang split drops empty tokens, so a value like ",," yields an empty array and
        // falls back to the hostname rather than returning an empty string.
        String[] splitted = StringUtils.split(ipaddresses, ",");
        if (splitted == null || splitted.length == 0) {
            return hostname;
        }

        return splitted[0];
    }

    @Override
    public String[] getAddresses() {
        if (isStandalone()) {
            return new String[] { getDiscoveryItem().getHost() };
        }

        if (ipaddresses == null || ipaddresses.isEmpty()) {
            return new String[] { hostname };
        }

        String[] split = StringUtils.split(ipaddresses, ",");
        if (split == null || split.length == 0) {
            return new String[] { hostname };
        }

        // A substring test on the whole joined list, not a per-entry match; when the hostname
        // appears anywhere in it, the split list is returned without appending the hostname.
        if (ipaddresses.contains(hostname)) {
            return split;
        } else {
            return ArrayUtils.add(split, hostname);
        }
    }

    /**
     * Builds a new credential object on each call from the discovery item's username and password.
     */
    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential()
            .setUsername(getDiscoveryItem().getUsername())
            .setPassword(getDiscoveryItem().getPassword());
    }

    /**
     * Returns void, unlike most setters here, so it cannot be chained. Null and any state other
     * than the three listed map to UNKNOWN.
     */
    public void setNativeState(HostSystemConnectionState nativeState) {
        if (nativeState == null) {
            this.nativeState = NativeState.UNKNOWN;
            return;
        }

        switch (nativeState) {
            case connected:
                this.nativeState = NativeState.CONNECTED;
                break;
            case notResponding:
                this.nativeState = NativeState.NOT_RESPONDING;
                break;
            case disconnected:
                this.nativeState = NativeState.DISCONNECTED;
                break;
            default:
                this.nativeState = NativeState.UNKNOWN;
        }
    }

    /**
     * Chainable overload for vim25 power states. The switch needs a non-null argument, and states
     * outside the four cases keep the previous value.
     */
    public EsxHost setPowerState(HostSystemPowerState powerState) {
        switch (powerState) {
            case poweredOn:
                this.powerState = PowerState.ON;
                break;
            case poweredOff:
                this.powerState = PowerState.OFF;
                break;
            case standBy:
                this.powerState = PowerState.STANDBY;
                break;
            case unknown:
                this.powerState = PowerState.UNKNOWN;
                break;
            default:
                break;
        }
        return this;
    }

    /**
     * On the first call it creates the identity row; after that it updates the existing row in
     * place, so its id and database row are kept.
     */
    public void updateIdentityInfo(EsxIdentityInfo identityInfo) {
        if (this.identityInfo == null) {
            this.identityInfo = new EsxHostIdentityInfo(identityInfo);
        } else {
            this.identityInfo.update(identityInfo);
        }
    }

    public boolean hasIdentityInfo() {
        return identityInfo != null;
    }

    /**
     * Returns a new object on each call that merges the host's own name, morId, uuid and hostname
     * with the stored identity fields, so changes to the result are not written back. It returns
     * null when no identity row exists.
     */
    public EsxIdentityInfo getIdentityInfo() {
        if (identityInfo == null) {
            return null;
        }

        return new EsxIdentityInfo(
                name, morId, uuid,
                identityInfo.getServiceTag(),
                identityInfo.getOemSpecificInfo(),
                identityInfo.getSslThumbprint(),
                identityInfo.getAssetTag(),
                identityInfo.getManagementAddress(),
                identityInfo.getVersion(),
                identityInfo.getApiVersion(),
                hostname
        );
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // The unit key joins morId, hostname and uuid with underscores; morId "host-12", hostname
        // "esx01" and uuid "abc" give "host-12_esx01_abc", and a null part shows as "null".
        return new LicensedUnitIdentifier(CommonConstants.HvType.VMWARE,  VmwareConstants.TYPE.VMWARE_ESX.name(), morId + "_" + hostname + "_" + uuid, getName(), InventoryTypeService.toVid(this));
    }

    /**
     * Builds a copy for another master tenant: new added time, connected native state, a fresh
     * identity row and the synchronised fields. Id, virtual center, datacenter, cluster, folder,
     * networks and datastores are not copied, so they stay null on the clone.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        EsxHost esxHost = new EsxHost()
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);
        // Called separately because setNativeState returns void and cannot sit in the chain above.
        esxHost.setNativeState(HostSystemConnectionState.connected);
        if (hasIdentityInfo()) {
        esxHost.updateIdentityInfo(new EsxIdentityInfo(
            getIdentityInfo().getName(),
                    getIdentityInfo().getMorId(),
                    getIdentityInfo().getHwUuid(),
                    getIdentityInfo().getServiceTag(),
                    getIdentityInfo().getOemSpecificInfo(),
                    getIdentityInfo().getSslThumbprint(),
                    getIdentityInfo().getAssetTag(),
                    getIdentityInfo().getManagementAddress(),
                    getIdentityInfo().getVersion(),
                getIdentityInfo().getApiVersion(),
                    getIdentityInfo().getHostname()
        ));
        }
        // Runs last and copies name, ids, counts, addresses, power state, flags and condition,
        // also setting updated to the current time.
        esxHost.update(this);
        return esxHost;
    }

    @Override
    public boolean hasChildItem() {
        return false;
    }

    /**
     * Casts directly, so passing any other Identifiable type throws ClassCastException; the
     * receiver is updated and returned.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((EsxHost) newItem);
        return this;
    }

    /**
     * Copies exactly the fields that sameInfo compares; keep the two lists in step.
     */
    private void update(EsxHost host) {
        // Each call stamps updated with the current time, even when sameInfo would report no
        // change.
        this
            .setName(host.getName())
            .setUuid(host.getUuid())
            .setMorId(host.getMorId())
            .setSocketCount(host.getSocketCount())
            .setCoreCount(host.getCoreCount())
            .setMemorySize(host.getMemorySize())
            .setHostname(host.getHostname())
            .setIpaddresses(host.getIpaddresses())
            .setPowerState(host.getPowerState())
            .setHwVersion(host.getHwVersion())
            .setUpdated(DatetimeUtils.getCurrentDatetime());

        // flags is copied as a whole because the setters only flip single bits; threadCount is
        // assigned directly because its setter takes a short.
        this.flags = host.flags;
        this.threadCount = host.threadCount;
        this.setCondition(host.getCondition());
    }

    /***
     *  compares only the fields that are updated during synchronisation
     * @param host
     * @return true - these fields are the same
     */
    public boolean sameInfo(EsxHost host) {
        // Short-circuits at the first differing field. The added and updated timestamps,
        // relationships and identity info are not compared, so they never make two hosts differ.
        return ObjectUtils.safeEquals(getName(), host.getName())
                && ObjectUtils.safeEquals(getUuid(), host.getUuid())
                && ObjectUtils.safeEquals(getMorId(), host.getMorId())
                && ObjectUtils.safeEquals(getSocketCount(), host.getSocketCount())
                && ObjectUtils.safeEquals(getCoreCount(), host.getCoreCount())
                && ObjectUtils.safeEquals(getMemorySize(), host.getMemorySize())
                && ObjectUtils.safeEquals(getHostname(), host.getHostname())
                && ObjectUtils.safeEquals(getIpaddresses(), host.getIpaddresses())
                && ObjectUtils.safeEquals(getPowerState(), host.getPowerState())
                && ObjectUtils.safeEquals(getHwVersion(), host.getHwVersion())
                && ObjectUtils.safeEquals(getThreadCount(), host.getThreadCount())
                && ObjectUtils.safeEquals(getFlags(), host.getFlags())
                && ObjectUtils.safeEquals(getCondition(), host.getCondition());
    }

    /**
     * A host without identity info counts as supported; otherwise the decision rests on its stored
     * version and API version.
     */
    @Override
    public boolean isUnsupported() {
        EsxIdentityInfo identityInfo = getIdentityInfo();
        if (identityInfo == null) {
            return false;
        }
        return VmwareUtils.isHigherSupportedVersion(identityInfo.getVersion(), identityInfo.getApiVersion());
    }

    /**
     * Needs a stored version; with none it reports not supported. The threshold version depends on
     * whether the free-ESX flag is set.
     */
    @Override
    public boolean isCompatibilitySupported() {
        EsxIdentityInfo identityInfo = getIdentityInfo();
        if (identityInfo == null || identityInfo.getVersion() == null) {
            return false;
        }

        String compatibilityVersion = VmwareUtils.getCompatibilitySupportedVersion(false, isFreeEsx());
        return VmwareUtils.isCompatibilitySupportedVersion(identityInfo.getVersion(), compatibilityVersion);
    }

    @Override
    public String getCompatibilitySupportedVersion() {
        return VmwareUtils.getCompatibilitySupportedVersion(false, isFreeEsx());
    }

    /**
     * Calls getIdentityInfo without a null check, so this needs identity info to be present (see
     * hasIdentityInfo).
     */
    @Override
    public String getTrackingKey() {
        return getIdentityInfo().getVersion();
    }

    /**
     * Prints only identifying fields plus condition and tenant, which keeps log lines short and
     * leaves the identity details out.
     */
    @Override
    public String toString() {
        return "EsxHost{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
