/*
 * JPA entity for the hyperv_Clusters table, held in Hibernate's read-write second-level cache,
 * with setters that return this for chaining. Its parent in the hierarchy is its discovery item,
 * and accessibility follows that link. Tenant cloning and updateItem share one private update
 * routine. The stored version string drives three derived answers: the maximum VM hardware
 * version, whether the cluster is flagged unsupported, and the key under which that flag is
 * tracked.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
 * A failover cluster of Hyper-V hosts, known by its fully qualified name. Its version is the one
 * reported by the node the discovery connected to.
 */
@Entity
@Table(name = "hyperv_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervCluster implements VirtualCluster, DiscoveryItemAware<HypervDiscoveryItem>, CanAssignToTenant,
        UnsupportedVersionTrackingAware {

    /**
     * Field names for queries, not the column names.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";
    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    /**
     * Assigned by the database on insert, so it is null on new and cloned instances until they are
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily and nullable in the table. getParent, getDiscoveryItem and isAccessible all
     * read this one link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private HypervDiscoveryItem discoveryItem;

    /**
     * Name, Uuid, Fqdn, Condition and Version are all NOT NULL columns, so each must be set before
     * a save; update copies all five from another instance.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Fqdn", nullable = false)
    private String fqdn;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    /**
     * Set by cloneInstance or setAdded; update never changes it.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Restamped with the current time on every update call, even when no copied value changed.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Set by cloneInstance and never copied by update, so updateItem keeps the receiver's tenant.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * Setters return this for chaining. setCondition is the exception, because its void signature
     * comes from the implemented interface.
     */
    public HypervCluster setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public HypervCluster setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public HypervCluster setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getFqdn() {
        return fqdn;
    }

    public HypervCluster setFqdn(String fqdn) {
        this.fqdn = fqdn;
        return this;
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return this.discoveryItem;
    }

    public HypervCluster setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    /**
     * Accessible only when this cluster's condition is normal and its discovery item is
     * accessible.
     */
    @Override
    public boolean isAccessible() {
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public String getVersion() {
        return this.version;
    }

    public HypervCluster setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Not stored; the highest VM hardware version the cluster's Hyper-V release supports.
     */
    public Long getHwVersion() {
        // Recomputed from version on every call, so it follows any setVersion change.
        return HypervUtils.getMaxSupportedHwVersion(this.version);
    }

    public DateTime getAdded() {
        return this.added;
    }

    public HypervCluster setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public HypervCluster setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public HypervCluster setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Flags the cluster when its version is above the highest supported Hyper-V version.
     */
    @Override
    public boolean isUnsupported() {
        return HypervUtils.isAboveMaximumSupportHypervVersion(getVersion());
    }

    @Override
    public String getTrackingKey() {
        // Clusters reporting the same version string share one tracking key.
        return getVersion();
    }

    @Override
    public boolean hasChildItem() {
        // Always true, whether or not any hosts are stored for the cluster.
        return true;
    }

    /**
     * The clone gets the given tenant and a fresh added time; id and discovery item stay unset.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // update then copies name, uuid, fqdn, version and condition and stamps updated, so the
        // clone's added and updated are both the current time.
        HypervCluster cluster = new HypervCluster()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        cluster.update(this);
        return cluster;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException for any other Identifiable. The receiver keeps its
        // own id, tenant, discovery item and added time.
        update((HypervCluster) newItem);
        return this;
    }

    private void update(HypervCluster instance) {
        // setCondition is called separately after the chain because it returns void.
        this.setName(instance.getName())
            .setUuid(instance.getUuid())
            .setFqdn(instance.getFqdn())
            .setVersion(instance.getVersion())
            .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(instance.getCondition());
    }

    @Override
    public String toString() {
        // discoveryItem is left out, so printing never follows that link.
        return "HypervCluster{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", fqdn='" + fqdn + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", condition=" + condition +
                ", version=" + version +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
