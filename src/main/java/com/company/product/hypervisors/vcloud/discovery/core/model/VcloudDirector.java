/*
 * Maps a vCloud Director row to a Hibernate entity that sits directly under a vCloud discovery
 * item in the hierarchy and records the director's API version. Unlike its children it keeps no
 * condition of its own: condition and accessibility are both read from the discovery item, and
 * setting a condition is refused. The API version also feeds unsupported-version tracking, which
 * flags versions outside a fixed range.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.settings.VersionComparator;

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
@Table(name = "vcloud_Directors")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VcloudDirector implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem>,
        UnsupportedVersionTrackingAware {

    /**
     * Generated by the database identity column and null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "ApiVersion", nullable = false)
    private String apiVersion;

    /**
     * Lazily loaded and required; getParent, isAccessible and getCondition all dereference it, so
     * those calls throw on a director whose discovery item is unset.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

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

    @Override
    public String getName() {
        return name;
    }

    public VcloudDirector setName(final String name) {
        this.name = name;
        return this;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public VcloudDirector setApiVersion(final String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public VcloudDirector setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VcloudDirector setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return discoveryItem.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        // Condition of Vcloud Director follows the condition of its DiscoveryItem
        return discoveryItem.getCondition();
    }

    /**
     * Always throws, because the condition is derived from the discovery item; generic code that
     * sets conditions on hierarchy nodes must skip directors.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public VcloudDirector setDiscoveryItem(final VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * A missing API version counts as supported. Otherwise the version is compared with the bounds
     * 35.0 and 39.0, passing 2 as the comparator's third argument, and any version below the lower
     * bound or above the upper bound is unsupported. For example, 34.0 returns true, 37.0 returns
     * false and 40.0 returns true.
     */
    @Override
    public boolean isUnsupported() {
        if (getApiVersion() == null) {
            return false;
        }
        boolean isLowerSupportedVersion = VersionComparator.compare(getApiVersion(), "35.0", 2) < 0;
        if (isLowerSupportedVersion) {
            return true;
        }
        boolean isHigherSupportedVersion = VersionComparator.compare(getApiVersion(), "39.0", 2) > 0;
        if (isHigherSupportedVersion) {
            return true;
        }
        return false;
    }

    /**
     * The tracking key is the raw API version, so directors on the same version share a key, and a
     * null version gives a null key.
     */
    @Override
    public String getTrackingKey() {
        return getApiVersion();
    }

    /**
     * Always reports children, whether or not any rows refer to this director.
     */
    @Override
    public boolean hasChildItem() {
        return true;
    }
}
