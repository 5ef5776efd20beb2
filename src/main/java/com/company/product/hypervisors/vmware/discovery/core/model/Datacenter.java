/*
 * Persistent, second-level-cached record of a VMware datacenter that either belongs to a virtual
 * center or stands alone, linked directly to a discovery item. Its parent, owning discovery item
 * and accessibility are all derived from whichever of folder, virtualCenter and discoveryItem are
 * set, each with its own order of preference. Setters return this for chaining, except
 * setCondition. cloneInstance and updateItem share one private update that copies only the
 * discovered fields.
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
@Table(name = "vmware_Datacenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Datacenter implements Identifiable, IdentifiableUuid, CanAssignToTenant, Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * Java property names of the mapped fields, not the database column names.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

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

    /**
     * Nullable; getDiscoveryItem reads it only when virtualCenter is null, but isSameDiscoveryItem
     * checks it first.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private VmwareDiscoveryItem discoveryItem;

    /**
     * Eager and nullable; a null value is what isStandalone reports as standalone.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = true)
    private VirtualCenter virtualCenter;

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

    public Datacenter setId(Long id) {
        this.id = id;
        return this;
    }


    @Override
    public String getName() {
        return name;
    }

    public String getMorId() {
        return morId;
    }

    public Datacenter setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public Datacenter setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public Datacenter setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Datacenter setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Datacenter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Datacenter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // With a virtual center, the item always comes from it, even if discoveryItem is also set;
        // otherwise the direct field is returned and may be null.
        return (virtualCenter == null) ? discoveryItem : virtualCenter.getDiscoveryItem();
    }

    public Datacenter setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public Datacenter setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    /**
     * Compares by id, returning false for a null argument or when no item is linked either way.
     * The direct discoveryItem is checked before the virtual center's, so if both are set only the
     * direct one counts. For example, a direct item with id 7 and di with id 7 gives true, while
     * no direct item, a virtual center whose item has id 9, and di with id 7 gives false.
     */
    public boolean isSameDiscoveryItem(VmwareDiscoveryItem di) {
        if (di == null) {
            return false;
        }

        if (this.discoveryItem != null) {
            return this.discoveryItem.getId().equals(di.getId());
        }

        if (this.virtualCenter != null && this.virtualCenter.getDiscoveryItem() != null) {
            return this.virtualCenter.getDiscoveryItem().getId().equals(di.getId());
        }

        return false;
    }

    @Override
    public Hierarchical getParent() {
        // Preference order is folder, then virtual center, then discovery item, so a standalone
        // datacenter with no folder hangs directly under its discovery item.
        return ObjectUtils.firstNonNull(folder, virtualCenter, discoveryItem);
    }

    @Override
    public boolean isAccessible() {
        // True only when this datacenter's condition is normal and its parent's isAccessible check
        // passes; a non-normal condition short-circuits before the parent is consulted.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Datacenter setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Standalone means only that no virtual center is linked, whatever folder or discoveryItem
     * hold.
     */
    public boolean isStandalone() {
        return virtualCenter == null;
    }

    /**
     *  Create clone of instance
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy gets a fresh added time and the given tenant vid, then name, uuid, morId and
        // condition from this datacenter; id, discoveryItem, virtualCenter and folder stay null
        // for the caller to fill.
        Datacenter datacenter = new Datacenter().
            setAdded(DatetimeUtils.getCurrentDatetime()).
            setMasterTenantVid(masterTenantVid);
        datacenter.update(this);
        return datacenter;
    }

    /**
     *  Update instance with new values
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException for a non-Datacenter argument; this instance keeps its
        // relations, id, added time and tenant vid.
        update((Datacenter) newItem);
        return this;
    }
    /**
     *  Update this instance with new values
     */
    private void update(Datacenter datacenter) {
        // updated is stamped with the current time, not copied from the source.
        setName(datacenter.getName()).setUuid(datacenter.getUuid()).
            setMorId(datacenter.getMorId()).
            setUpdated(DatetimeUtils.getCurrentDatetime());
        // Kept out of the chain because setCondition returns void.
        setCondition(datacenter.getCondition());
    }

    @Override
    public String toString() {
        // Includes only the scalar identifying fields and the tenant vid, leaving out id,
        // timestamps and relations.
        return "Datacenter{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
