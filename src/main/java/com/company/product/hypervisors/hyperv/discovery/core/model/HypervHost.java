/*
 * JPA entity holding one discovered Hyper-V host in the hyperv_Hosts table, linked either to a
 * cluster or straight to a discovery item. Parent lookup, discovery item, port, credentials and
 * address all prefer the cluster link when it is set, and fall back to the host's own discovery
 * item otherwise. Setters return this so that update can chain them, and update is the shared copy
 * step behind both cloneInstance and updateItem. The stored version string feeds the hardware
 * version, RTC support and unsupported-version tracking through HypervUtils.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "hyperv_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervHost implements VirtualHost, DiscoveryItemAware<HypervDiscoveryItem>, CanAssignToTenant,
                                   UnsupportedVersionTrackingAware {

    /**
     * These constants hold Java field names such as discoveryItem and cluster, not the database
     * column names, so they match property paths rather than SQL columns.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_BIOS_GUID = "biosGuid";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_SERVICE_TAG = "serviceTag";
    public static final String COLUMN_HOSTNAME = "hostname";
    public static final String VERSION_UNKNOWN = "0";

    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    /**
     * Generated by the database on insert, so it stays null on new and cloned instances until they
     * are persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and nullable; for a clustered host this link is bypassed by getDiscoveryItem and
     * getParent, which take the cluster's side first.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private HypervDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private HypervCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "BiosGuid", nullable = true)
    private String biosGuid;

    @Basic
    @Column(name = "ServiceTag", nullable = true)
    private String serviceTag;

    @Basic
    @Column(name = "Hostname", nullable = false)
    private String hostname;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    /**
     * Copied as an opaque Long by update; this class never reads individual bits.
     */
    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;

    /**
     * Both timestamps are stored as epoch milliseconds through the custom Hibernate type named
     * here.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Only set explicitly or by cloneInstance; update does not copy it, so updateItem keeps this
     * host's own tenant.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public HypervHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public HypervHost setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public HypervHost setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public HypervHost setBiosGuid(String biosGuid) {
        this.biosGuid = biosGuid;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public HypervHost setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // The cluster is tried before the discovery item, so a host with both links reports the
        // cluster as its parent.
        return (Hierarchical) ObjectUtils.firstNonNull(new Identifiable[] { cluster, discoveryItem });
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits, so the parent is only consulted when this host's own condition is
        // normal; a null condition or a null parent would throw here.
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

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" rather than failing.
        return new LicensedUnitIdentifier(CommonConstants.HvType.HYPERV, HypervConstants.TYPE.HYPERV_HOST.name(),
                                          String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getSocketCount() {
        return this.socketCount;
    }

    public HypervHost setSocketCount(final Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    public Long getFlags() {
        return flags;
    }

    public HypervHost setFlags(final Long flags) {
        this.flags = flags;
        return this;
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        // A clustered host always reports the cluster's discovery item, even when its own
        // discoveryItem field is also set; port and credentials below inherit this choice.
        return (cluster != null) ? cluster.getDiscoveryItem() : this.discoveryItem;
    }

    public HypervHost setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public HypervCluster getCluster() {
        return cluster;
    }

    public HypervHost setCluster(HypervCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public HypervHost setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public HypervHost setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return this.updated;
    }

    @Override
    public Integer getConnectionPort() {
        // Port comes from the resolved discovery item, so a clustered host connects on the
        // cluster's configured port.
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        // Always a single-element array holding the address chosen by getHostNameOrIp.
        return new String[] { getHostNameOrIp() };
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Username and password are read from the resolved discovery item on each call, so a
        // clustered host uses the cluster's credentials.
        return new HostMountCredential()
            .setUsername(getDiscoveryItem().getUsername())
            .setPassword(getDiscoveryItem().getPassword());
    }

    @Override
    public boolean hasChildItem() {
        // Hosts are leaves here; this always reports no children.
        return false;
    }

    public HypervHost setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public HypervHost setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public HypervHost setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public HypervHost setVersion(String version) {
        this.version = version;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public HypervHost setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public Long getHwVersion() {
        // Derived from the stored version string on each call rather than persisted, so changing
        // version changes this result immediately.
        return HypervUtils.getMaxSupportedHwVersion(version);
    }

    public boolean isRTCSupport() {
        return HypervUtils.isRTCSupport(version);
    }

    public HostIdentityInfo getIdentityInfo() {
        return new HostIdentityInfo(name, uuid, biosGuid, serviceTag, hostname, version);
    }

    public String getHostNameOrIp() {
        // Standalone hosts use the address held by their own discovery item, while clustered hosts
        // use the stored hostname; this reads the discoveryItem field directly, so a host with no
        // cluster must have that field set.
        return cluster == null ? discoveryItem.getHost() : hostname;
    }

    @Override
    public String toString() {
        // uuid, biosGuid and serviceTag go through RenderingUtils before printing, while the other
        // fields print as stored; discoveryItem and cluster are printed through their own
        // toString.
        return "HypervHost{" +
                "id=" + id +
                ", discoveryItem=" + discoveryItem +
                ", cluster=" + cluster +
                ", name='" + name + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", hostname='" + hostname + '\'' +
                ", biosGuid='" + RenderingUtils.obfuscate(biosGuid) + '\'' +
                ", serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' +
                ", condition=" + condition +
                ", coreCount=" + coreCount +
                ", socketCount=" + socketCount +
                ", memorySize=" + memorySize +
                ", version=" + version +
                ", flags=" + flags +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    @Override
    public Identifiable cloneInstance(final String masterTenantVid) {
        // The copy gets the given tenant and a fresh added time, then update fills in the
        // inventory fields; id, cluster and discoveryItem are not copied, so the clone has no
        // parent until one is set.
        HypervHost host = new HypervHost()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        host.update(this);

        return host;
    }

    @Override
    public Identifiable updateItem(Identifiable identifiable) {
        // The cast throws ClassCastException if the argument is not a HypervHost; this instance
        // keeps its id, links, added time and tenant.
        this.update((HypervHost) identifiable);
        return this;
    }

    private void update(HypervHost instance) {
        // Copies every inventory field from the source and stamps updated with the current time,
        // so the target's updated value reflects when the copy happened, not the source's own
        // timestamp.
        this.setBiosGuid(instance.getBiosGuid())
            .setCoreCount(instance.getCoreCount())
            .setFlags(instance.getFlags())
            .setHostname(instance.getHostname())
            .setMemorySize(instance.getMemorySize())
            .setName(instance.getName())
            .setServiceTag(instance.getServiceTag())
            .setSocketCount(instance.getSocketCount())
            .setUuid(instance.getUuid())
            .setVersion(instance.getVersion())
            .setUpdated(DatetimeUtils.getCurrentDatetime());
        // Kept outside the chain because setCondition returns void and cannot be chained.
        setCondition(instance.getCondition());
    }

    @Override
    public boolean isUnsupported() {
        // Judged from the stored version string alone, so a host whose version is never set is
        // checked with a null value.
        return HypervUtils.isAboveMaximumSupportHypervVersion(getVersion());
    }

    @Override
    public String getTrackingKey() {
        // The raw version string is the tracking key, so hosts reporting the same version share
        // one key.
        return getVersion();
    }
}
