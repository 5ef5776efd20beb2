/*
 * Persists an AWS region found under an AwsDiscoveryItem, mapped to aws_Regions, and forms the
 * middle level of the Hierarchical tree between EC2 instances and their discovery item. Fluent
 * setters return the region for chaining. getParent and getDiscoveryItem both return the lazily
 * loaded discovery item, and isAccessible walks up to it. The display name is computed from the
 * uuid and the discovery item's type instead of being read from the stored name.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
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
@Table(name = "aws_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Region implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Mandatory lazy parent; getDisplayName, getParent and isAccessible all dereference it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private AwsDiscoveryItem discoveryItem;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return this.id;
    }

    public Region setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Built by DiscoveryUtils.resolveRegionName from the uuid and the discovery item's type, not
     * from the name field. It loads the lazy discovery item and throws NullPointerException if
     * none is set.
     */
    @Override
    public String getDisplayName() {
        return DiscoveryUtils.resolveRegionName(uuid, discoveryItem.getType());
    }

    public Region setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public Region setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Region setDiscoveryItem(AwsDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public DateTime getAdded() {
        return this.added;
    }

    public Region setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public Region setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    @Override
    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    /**
     * Normal condition here plus an accessible discovery item; the && skips the parent when this
     * region is not normal. A null condition throws.
     */
    @Override
    public boolean isAccessible() {
        return this.condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Prints only name and uuid, so the lazy discovery item is never loaded by logging.
     */
    @Override
    public String toString() {
        return "Region{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
