/*
 * Stores a tag discovered on a VMware source as a cached JPA entity, owned by one discovery item
 * that also serves as its parent in the inventory tree. Discovery refreshes a stored tag in place
 * through updateItem and makes per-tenant copies through cloneInstance. Both go through one
 * private update that copies name, tag id and condition and stamps the update time.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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

@Entity(name = "vmware_Tags")
@Table(name = "vmware_Tags")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Tag implements Identifiable, Hierarchical, CanAssignToTenant {

    /**
     * These equal the Java field names discoveryItem and tagId, so they have to change together
     * with those fields.
     */
    public static String COLUMN_DISCOVERY_ITEM = "discoveryItem";
    public static String COLUMN_TAG_ID = "tagId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Identifier of the tag as read during discovery, separate from the generated database id;
     * update copies it across.
     */
    @Basic
    @Column(name = "TagId", nullable = false)
    private String tagId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Discovery Item Owner of this Tag
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VmwareDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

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

    public String getTagId() {
        return this.tagId;
    }

    public Tag setTagId(String tagId) {
        this.tagId = tagId;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Tag setName(String name) {
        this.name = name;
        return this;
    }

    public VmwareDiscoveryItem getDiscoveryItem() {
        return this.discoveryItem;
    }

    public Tag setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public DateTime getAdded() {
        return this.added;
    }

    public Tag setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public Tag setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    /**
     * Looks only at this tag's own condition, not at the owning discovery item; calling it while
     * condition is null throws NullPointerException.
     */
    @Override
    public boolean isAccessible() {
        return this.condition.isNormal();
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String getMasterTenantVid() {
        return this.masterTenantVid;
    }

    public Tag setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * The copy gets the current time as added and the given tenant, then name, tag id and
     * condition from this tag; it has no id and no discovery item.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        Tag tag = new Tag().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        tag.update(this);
        return tag;
    }

    /**
     * Overwrites this tag from a newly read one and returns this; a non-Tag argument fails the
     * cast with ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((Tag) newItem);
        return this;
    }

    /**
     * setCondition returns void, so it follows the chain; updated becomes now on every call.
     */
    private void update(Tag tag) {
        this.setName(tag.getName())
                .setTagId(tag.getTagId())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        this.setCondition(tag.getCondition());
    }

    @Override
    public String toString() {
        // Shows name, condition and tenant only, leaving out the ids, the timestamps and the lazy
        // owner.
        return "Tag{" +
                "name='" + name + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
