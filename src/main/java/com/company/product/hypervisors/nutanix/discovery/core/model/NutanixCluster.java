/*
 * Persists the cluster found behind one NutanixDiscoveryItem; hosts and networks point to it, and
 * it points to the item. It serves as both VirtualCluster and VirtualHost. Connection details,
 * meaning addresses, port and credentials, are never stored here: each getter reads them from the
 * discovery item at call time, so an edit to the item applies at once. Condition, counts and
 * version are written by whoever refreshes the cluster, and version also drives the
 * hardware-version, unsupported-version and tracking-key results.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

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

/**
 * The cluster behind a Nutanix discovery item. It is the licensed unit and the "host" of every VM
 * in it: sockets and cores are the sums over its nodes, stored at refresh time.
 */
@Entity
@Table(name = "nutanix_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixCluster implements VirtualCluster, VirtualHost, DiscoveryItemAware<NutanixDiscoveryItem>,
        UnsupportedVersionTrackingAware {

    /**
     * Field names for queries, not the column names.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and required. getParent, isAccessible and every connection getter dereference it, so a
     * cluster must be linked to its item before these are used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private NutanixDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Required. getHwVersion, isUnsupported and getTrackingKey are all computed from this one
     * string, so changing it changes all three.
     */
    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    /**
     * Both counts are non-null columns, so they must be filled before the row is saved. They are
     * plain stored values, not recomputed from the hosts when read.
     */
    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public NutanixCluster setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public NutanixCluster setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public NutanixCluster setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public NutanixCluster setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * Needs both this cluster's condition and the discovery item's condition to be normal. The
     * item maps a null StateInfo, INACCESSIBLE or ERROR to INACCESSIBLE, so any of those makes the
     * cluster inaccessible.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public String getVersion() {
        return version;
    }

    public NutanixCluster setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Not stored; derived from the version string on each call.
     */
    public Long getHwVersion() {
        return NutanixUtils.extractHwVersion(version);
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    public NutanixCluster setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public NutanixCluster setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NutanixCluster setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public NutanixCluster setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    /**
     * The cluster is reached through the Prism address of its discovery item.
     */
    @Override
    public String[] getAddresses() {
        return new String[] { getDiscoveryItem().getHost() };
    }

    /**
     * Same port as the discovery item.
     */
    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    /**
     * A new credential object is built on every call from the item's current username and
     * password. Callers therefore get edited values right away, and changing the returned object
     * does not change the item.
     */
    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential()
            .setUsername(getDiscoveryItem().getUsername())
            .setPassword(getDiscoveryItem().getPassword());
    }

    /**
     * The licensed unit is keyed by the cluster uuid.
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" instead of failing. The vid comes
        // from InventoryTypeService applied to this cluster. The type is always NUTANIX_CLUSTER,
        // which is why hosts can reuse this identifier.
        return new LicensedUnitIdentifier(CommonConstants.HvType.NUTANIX, NutanixConstants.TYPE.NUTANIX_CLUSTER.name(),
                                          String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
    }

    /**
     * A cluster whose version is not among the supported ones is flagged.
     */
    @Override
    public boolean isUnsupported() {
        // A null version is never flagged, because the null check comes first and
        // isSupportedVersion is not called for it.
        return version != null && !NutanixUtils.isSupportedVersion(version);
    }

    /**
     * The raw version string is the key, so clusters on the same version share one tracking entry.
     */
    @Override
    public String getTrackingKey() {
        return getVersion();
    }

    /**
     * Always true: a cluster is never a leaf in this hierarchy.
     */
    @Override
    public boolean hasChildItem() {
        return true;
    }

    @Override
    public String toString() {
        // The discovery item prints through its own toString, which shows only host and port. The
        // uuid passes through RenderingUtils before it is printed.
        return "NutanixCluster{" +
                "id=" + id +
                ", discoveryItem=" + discoveryItem +
                ", name='" + name + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", condition=" + condition +
                ", version=" + version +
                ", socketCount=" + socketCount +
                ", coreCount=" + coreCount +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
