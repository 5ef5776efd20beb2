/*
 * Maps one row of office365_TypeGroup: a grouping node, marked with a TYPE, that sits under a
 * discovery item and may nest inside another type group. It has no condition or accessibility of
 * its own. getParent picks the parent group, or the discovery item when there is none, and
 * isAccessible and getCondition both ask that parent, so each answer comes from the top of the
 * chain. Drives and SharePoint sites point at these groups and go through them to reach the
 * discovery item. Setters return this, so calls can be chained.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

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
@Table(name = "office365_TypeGroup")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Office365TypeGroup implements Identifiable, Hierarchical {

    /**
     * These hold the Java field names, not the table column names such as "DiscoveryItemId", so
     * they only work where entity property names are expected.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_PARENT_TYPE_GROUP = "parentTypeGroup";

    public enum TYPE {
        MAILBOX,
        ONE_DRIVE,
        SHARE_POINT_PERSONAL,
        SHARE_POINT_NON_PERSONAL,
        USER_MAILBOX,
        GROUP_MAILBOX,
        OTHER_MAILBOX,
        USER_DRIVE,
        GROUP_DRIVE,
        SHARE_POINT_SITE,
        SHARE_POINT_GROUP,
        TEAM
    }

    //attributes

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required link and lazily loaded. It is the fallback parent for getParent, so a group with no
     * parent group must have one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "LocalizationKey", nullable = false)
    private String localizationKey;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne
    @JoinColumn(name="ParentTypeGroupId", nullable = true)
    private Office365TypeGroup parentTypeGroup;

    // hierarchical
    @Override
    public Long getId() {
        return id;
    }

    public Office365TypeGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Office365TypeGroup setName(String name) {
        this.name = name;
        return this;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }

    public Office365TypeGroup setLocalizationKey(String localizationKey) {
        this.localizationKey = localizationKey;
        return this;
    }


    @Override
    public Hierarchical getParent() {
        // Example: a TEAM group nested in a SHARE_POINT_NON_PERSONAL group returns that group; the
        // outer group has no parent group and returns its discovery item.
        return parentTypeGroup != null ? parentTypeGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // This recurses up through nested groups until it reaches the discovery item, so the
        // result depends only on the top of the chain.
        return getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return getParent().getCondition();
    }

    /**
     * The condition is always read from the parent, so writes here are ignored on purpose and
     * nothing is stored.
     */
    @Override
    public void setCondition(CONDITION condition) {
        // no setter
    }

    public DateTime getAdded() {
        return added;
    }

    public Office365TypeGroup setAdded(DateTime added) {
        this.added = added;
        return this;
    }


    public DateTime getUpdated() {
        return updated;
    }

    public Office365TypeGroup setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }


    //relation to discoveryItem
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Office365TypeGroup setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }


    public TYPE getType() {
        return type;
    }

    public Office365TypeGroup setType(TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * The lowercase "p" is part of the name. This returns the raw field, which may be null, while
     * getParent falls back to the discovery item.
     */
    public Office365TypeGroup getparentTypeGroup() {
        return parentTypeGroup;
    }

    public Office365TypeGroup setParentTypeGroup(Office365TypeGroup parentTypeGroup) {
        this.parentTypeGroup = parentTypeGroup;
        return this;
    }
}
