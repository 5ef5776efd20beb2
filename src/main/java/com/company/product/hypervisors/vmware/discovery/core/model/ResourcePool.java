/*
 * Persists a discovered VMware resource pool as a cached JPA entity. It places the pool in the
 * inventory tree through lazy links to a host, a cluster, a parent pool and the owning datacenter.
 * Parent lookup, the hardware-version walk and the accessibility check all start from getParent
 * and climb the tree, so their results depend on which links discovery has filled in. Discovery
 * refreshes a stored row through updateItem and makes tenant copies through cloneInstance. Both
 * copy the same scalar fields through one private update method and stamp the update time, leaving
 * the links, id, added time and tenant as they were.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
@Table(name = "vmware_ResourcePools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ResourcePool
        implements Identifiable, CanAssignToTenant, IdentifiableUuid, Hierarchical,
        DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * These constants equal the Java field names of the mapped properties, so they stay valid only
     * while the fields keep those names.
     */
    public static final String FIELD_DATACENTER = "datacenter";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_RESOURCE_POOL = "resourcePool";
    public static final String FIELD_ESX_HOST = "esxHost";
    public static final String FIELD_CLUSTER = "cluster";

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
    @Column(name = "IsVapp", nullable = false)
    private Boolean isVapp;

    /**
     * Kept non-null in the table; isAccessible reads it through getCondition and calls isNormal on
     * it.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Host, cluster and parent pool are all optional; getParent chooses among them, so which of
     * them are filled in decides where the pool sits in the tree.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EsxHostId", nullable = true)
    private EsxHost esxHost;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ResourcePoolId", nullable = true)
    private ResourcePool resourcePool;

    /**
     * The only required link: getDiscoveryItem goes through it, and it is the last candidate
     * getParent considers.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    @Basic
    @Column(name = "cpuLimit", nullable = true)
    private Long cpuLimit;

    @Basic
    @Column(name = "memLimit", nullable = true)
    private Long memLimit;

    @Basic
    @Column(name = "ExpandableReservation", nullable = true)
    private Boolean expandableReservation;

    /**
     * Added and Updated go through the named custom Hibernate type; cloneInstance sets added, and
     * every update sets updated to the current time.
     */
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
        return this.id;
    }

    public ResourcePool setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public ResourcePool setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public Boolean getVapp() {
        return this.isVapp;
    }

    public ResourcePool setVapp(Boolean vapp) {
        this.isVapp = vapp;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public ResourcePool setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Cluster getCluster() {
        return this.cluster;
    }

    public ResourcePool setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public ResourcePool setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public EsxHost getEsxHost() {
        return this.esxHost;
    }

    public ResourcePool setEsxHost(EsxHost esxHost) {
        this.esxHost = esxHost;
        return this;
    }

    public ResourcePool getResourcePool() {
        return this.resourcePool;
    }

    public ResourcePool setResourcePool(ResourcePool resourcePool) {
        this.resourcePool = resourcePool;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // Candidates are passed in the order host, cluster, parent pool, datacenter, and the
        // chosen one is cast to Hierarchical, so the cast fails at run time for any candidate type
        // that does not implement it.
        return (Hierarchical) ObjectUtils.firstNonNull(this.esxHost, this.cluster, this.resourcePool,
                this.datacenter);
    }

    public DateTime getAdded() {
        return this.added;
    }

    public ResourcePool setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return this.datacenter;
    }

    public ResourcePool setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Long getCpuLimit() {
        return this.cpuLimit;
    }

    public ResourcePool setCpuLimit(Long cpuLimit) {
        this.cpuLimit = cpuLimit;
        return this;
    }

    public String getMorId() {
        return this.morId;
    }

    public ResourcePool setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public Long getMemLimit() {
        return this.memLimit;
    }

    /**
     * Integer division by 1048576 (1024 × 1024) truncates: 2147483648 gives 2048 and 1572864 gives
     * 1, and an unset limit yields 0 rather than null.
     */
    public Long getMemLimitInMb() {
        return this.memLimit != null ? this.memLimit / 1048576 : 0L;
    }

    public ResourcePool setMemLimit(Long memLimit) {
        this.memLimit = memLimit;
        return this;
    }

    /**
     * Null-tolerant view of the flag, where an unset value reads as false;
     * getExpandableReservation returns the raw Boolean, and that raw value is what update copies.
     */
    public boolean isExpandableReservation() {
        return this.expandableReservation != null && this.expandableReservation;
    }

    public Boolean getExpandableReservation() {
        return this.expandableReservation;
    }

    public ResourcePool setExpandableReservation(Boolean expandableReservation) {
        this.expandableReservation = expandableReservation;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return this.masterTenantVid;
    }

    public ResourcePool setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Climbs the tree from getParent, skipping each level that is neither an EsxHost nor a
     * Cluster, such as a parent pool or the datacenter, and returns null once a level has no
     * parent. For example, a pool under pool A, where A sits under cluster C, returns C.
     */
    public Hierarchical getFirstNonResourcePoolParent() {
        Hierarchical p = this.getParent();

        while (!(p instanceof EsxHost) && !(p instanceof Cluster)) {
            p = p.getParent();
            if (p == null) {
                return null;
            }
        }

        return p;
    }

    /**
     * The hardware version comes from the nearest cluster or host above this pool. Without one it
     * is 0, the value discovery stores when no version could be read.
     */
    public long getHwVersion() {
        Hierarchical parent = this.getFirstNonResourcePoolParent();
        if (parent == null) {
            return 0L;
        }
        return parent instanceof Cluster ? ((Cluster) parent).getHwVersion() :
                ((EsxHost) parent).getHwVersion();
    }

    /**
     * Short-circuits: when this pool's condition is not normal, the parent is not consulted;
     * otherwise the answer comes from the parent's own isAccessible.
     */
    @Override
    public boolean isAccessible() {
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    /**
     * Resolved through the datacenter rather than stored here, so it reads through the lazy
     * datacenter link.
     */
    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return this.getDatacenter().getDiscoveryItem();
    }

    /**
     * The copy starts with the current time as added and the given tenant, then takes the scalar
     * fields from this pool through update. It gets no id and none of the host, cluster, parent
     * pool or datacenter links.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        ResourcePool resourcePool = new ResourcePool().setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);
        resourcePool.update(this);
        return resourcePool;
    }

    /**
     * Merges a freshly discovered pool into this one in place and returns this; an argument of any
     * other Identifiable type fails the cast with ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((ResourcePool) newItem);
        return this;
    }

    /**
     * Copies name, uuid, morId, the vApp flag, both limits, the expandable flag and the condition,
     * and sets updated to now even when nothing changed. setCondition returns void, which is why
     * it is called after the chain instead of inside it.
     */
    private void update(ResourcePool resourcePool) {
        setName(resourcePool.getName()).setUuid(resourcePool.getUuid()).setMorId(resourcePool.getMorId())
                .setVapp(resourcePool.getVapp()).setCpuLimit(resourcePool.getCpuLimit())
                .setMemLimit(resourcePool.getMemLimit())
                .setExpandableReservation(resourcePool.getExpandableReservation())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(resourcePool.getCondition());
    }

    @Override
    public String toString() {
        // Lists only scalar fields; the lazy associations and the timestamps are left out.
        return "ResourcePool{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", isVapp=" + isVapp +
                ", condition=" + condition +
                ", cpuLimit=" + cpuLimit +
                ", memLimit=" + memLimit +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
