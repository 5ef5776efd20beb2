/*
 * Persistent, second-level-cached record of a VMware cluster, placed in the hierarchy under its
 * folder or, without one, its datacenter. Setters return this so they can be chained, except
 * setCondition, which comes from an interface and returns void. Accessibility and the owning
 * discovery item are both derived by walking the linked objects. cloneInstance and updateItem copy
 * the same set of discovered fields through one private update method.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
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

/**
 * Entity that represents VMWare cluster.
 */
@Entity
@Table(name = "vmware_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Cluster implements VirtualCluster, DatacenterAware, CanAssignToTenant, DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * Java property names matching the mapped fields below, not the database column names.
     */
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_DATACENTER = "datacenter";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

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

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "HwVersion", nullable = false)
    private Long hwVersion;

    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    /**
     * Lazily fetched and non-null in the table; getParent and getDiscoveryItem fall back to it
     * when folder or virtualCenter is null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    /**
     * The only nullable relation; when set it takes precedence over datacenter as the parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId", nullable = true)
    private Folder folder;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public Cluster setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Cluster setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public Cluster setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public Cluster setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Cluster setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Cluster setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Cluster setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    public Cluster setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // Folder wins when both are set; with no folder the datacenter is returned, e.g. folder
        // null and datacenter D gives D.
        return ObjectUtils.firstNonNull(folder, datacenter);
    }

    @Override
    public boolean isAccessible() {
        // True only when this cluster's condition is normal and the parent's own isAccessible
        // check also passes; a non-normal condition short-circuits, so the parent is not
        // consulted.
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

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Cluster setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public Cluster setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Cluster setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Prefers the virtual center's item; only a cluster without a virtual center falls back to
        // the datacenter's, which in turn resolves through that datacenter's own links.
        return virtualCenter != null ? virtualCenter.getDiscoveryItem() : datacenter.getDiscoveryItem();
    }

    /**
     * Create clone of instance
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy gets a fresh added time and the given tenant vid, then takes name, hwVersion,
        // morId, uuid and condition from this cluster. Its id, virtualCenter, datacenter and
        // folder stay null, and virtualCenter and datacenter must be set before the copy can be
        // persisted, since their join columns are non-null.
        Cluster cluster = new Cluster().
            setAdded(DatetimeUtils.getCurrentDatetime()).
            setMasterTenantVid(masterTenantVid);
        cluster.update(this);
        return cluster;
    }

    /**
     * Update instance with new values
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException if newItem is not a Cluster; this instance keeps its id,
        // relations, added time and tenant vid.
        update((Cluster) newItem);
        return this;
    }

    /**
     * Update this instance with new values
     */
    private void update(Cluster cluster) {
        // updated is set to the current time rather than copied, so each clone or update is
        // stamped with now.
        setName(cluster.getName())
                .setHwVersion(cluster.getHwVersion())
                .setMorId(cluster.getMorId())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setUuid(cluster.getUuid());
        // Called separately because setCondition returns void and cannot join the chain.
        setCondition(cluster.getCondition());
    }

    @Override
    public String toString() {
        // Prints only the scalar identifying fields and the tenant vid; id, hwVersion, timestamps
        // and all relations are left out.
        return "Cluster{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
