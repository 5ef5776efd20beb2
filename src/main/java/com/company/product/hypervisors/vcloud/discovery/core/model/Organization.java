/*
 * Maps one vCloud organization row to a Hibernate entity kept in the second-level cache with
 * read-write concurrency; each organization is a child of a vCloud Director and belongs to a
 * vCloud discovery item. Setters return the entity itself, so discovery code can chain them when
 * building or refreshing a row. getParent and isAccessible let generic hierarchy code walk up from
 * the organization through its director to the discovery item. Condition and accessibility are the
 * only derived logic; the rest is plain field access.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
@Table(name = "vcloud_Organizations")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Organization implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Generated by the database identity column, so it stays null until the entity is inserted and
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "DisplayName", nullable = false)
    private String displayName;

    /**
     * Stored as a wrapper, but isEnabled() unboxes it, so reading it on an instance whose flag was
     * never set throws a NullPointerException; the same holds for isReadOnly.
     */
    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsReadOnly", nullable = false)
    private Boolean isReadOnly;

    /**
     * Both associations load lazily, so touching them outside an open session can fail with a lazy
     * initialization error; neither column accepts null, so each must be set before insert.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcloudDirectorId", nullable = false)
    private VcloudDirector vcloudDirector;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Organization setName(final String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public Organization setDisplayName(final String displayName) {
        this.displayName = displayName;
        return this;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public Organization setIsEnabled(final boolean isEnabled) {
        this.isEnabled = isEnabled;
        return this;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public Organization setIsReadOnly(final boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Organization setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Organization setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return vcloudDirector;
    }

    /**
     * An organization is accessible only when its own condition is normal and its director is
     * accessible; the director takes its answer from the discovery item, so an inaccessible
     * discovery item makes every organization under it inaccessible. A null condition or director
     * makes this throw.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    /**
     * Unlike the other setters this one returns nothing, because its signature comes from the
     * interface.
     */
    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Organization setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public VcloudDirector getVcloudDirector() {
        return vcloudDirector;
    }

    public Organization setVcloudDirector(VcloudDirector vcloudDirector) {
        this.vcloudDirector = vcloudDirector;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Organization setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }
}
