/*
 * Maps one vCenter inventory folder to a table row and places it in the Hierarchical tree. Its
 * parent is the nearest non-null of an enclosing folder, a datacenter or the virtual center, and
 * accessibility and the discovery item are resolved by walking up those links. Discovery refreshes
 * a stored folder through updateItem, and cloneInstance makes a fresh copy bound to a tenant. Both
 * go through the private update, which copies the scalar identity fields and condition but never
 * the parent links, id, added time or tenant.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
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

/**
 * VM, datacenter or host folder
 */
@Entity
@Table(name = "vmware_Folders")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Folder implements Identifiable, IdentifiableUuid, Hierarchical, DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem>,
        CanAssignToTenant {

    /**
     * These values equal the names of the fields below, so they can serve as entity property names
     * in queries.
     */
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_DATACENTER = "datacenter";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private VmwareConstants.FOLDER_TYPE type;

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
     * The datacenter and parent folder are loaded lazily, while virtualCenter uses the JPA default
     * eager fetch for many-to-one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = true)
    private Datacenter datacenter;

    /**
     * The only parent link that may not be null in the table, which makes it the last fallback in
     * getParent.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    /**
     * Null when the folder has no enclosing folder, in which case getParent falls back to the
     * datacenter.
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

    public Folder setId(Long id) {
        this.id = id;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Folder setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Folder setName(String name) {
        this.name = name;
        return this;
    }

    public VmwareConstants.FOLDER_TYPE getType() {
        return type;
    }

    public Folder setType(VmwareConstants.FOLDER_TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Folder setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public Folder setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public Folder setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Folder setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Folder setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Folder setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Folder setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // Checks the links in the order folder, datacenter, virtualCenter and returns the first
        // one set; e.g. a folder with a datacenter and a virtual center but no parent folder
        // reports the datacenter.
        return (Hierarchical) ObjectUtils.firstNonNull(folder, datacenter, virtualCenter);
    }

    @Override
    public boolean isAccessible() {
        // Recurses up the parent chain, so a folder is accessible only if its own condition and
        // every ancestor's check pass; the parent is not consulted when this folder's condition is
        // not normal.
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

    public boolean isVmFolder() {
        // Compares the stored type with an enum constant; a null type yields false.
        return VmwareConstants.FOLDER_TYPE.VM == type;
    }

    public boolean isDatacenterFolder() {
        return VmwareConstants.FOLDER_TYPE.DATACENTER == type;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Prefers the virtual center's discovery item and falls back to the datacenter's only when
        // no virtual center is set.
        return virtualCenter != null ? virtualCenter.getDiscoveryItem() : datacenter.getDiscoveryItem();
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy starts with no id and no datacenter, virtual center or parent folder, so the
        // caller has to attach those before persisting, since the virtual center column is not
        // nullable.
        Folder folder = new Folder().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        folder.update(this);
        return folder;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException if anything other than a Folder is passed.
        update((Folder) newItem);
        return this;
    }

    private void update(Folder folder) {
        // Stamps updated with the current time on every call, including the copy made by
        // cloneInstance.
        setMorId(folder.getMorId())
                .setName(folder.getName())
                .setType(folder.getType())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setUuid(folder.getUuid());
        // Set outside the chain because setCondition returns void.
        setCondition(folder.getCondition());
    }

    public boolean isHostFolder() {
        return VmwareConstants.FOLDER_TYPE.HOST == type;
    }

    @Override
    public String toString() {
        return "Folder{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
