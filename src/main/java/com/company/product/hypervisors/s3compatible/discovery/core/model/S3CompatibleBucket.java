/*
 * Maps a bucket row in table s3Compatible_Bucket to a Hibernate entity with a read-write cache and
 * setters that return the bucket. Each bucket belongs to one required S3CompatibleRegion, loaded
 * eagerly. The bucket reaches its discovery item and hierarchy parent only through that region.
 * isAccessible combines the bucket's own condition with its parent's, so a bucket counts as
 * accessible only when both do.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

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
@Table(name = "s3Compatible_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleBucket implements
        Identifiable,IdentifiableUuid, Hierarchical, DiscoveryItemAware<S3CompatibleDiscoveryItem> {

    /**
     * Same text as the name of the region field below.
     */
    public static final String COLUMN_REGION = "region";

    /**
     * Filled from the database identity column on insert, so it stays null until the bucket is
     * persisted.
     */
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

    /**
     * Eager and required: getDiscoveryItem, getParent and isAccessible all call getRegion(), so a
     * bucket without a region throws NullPointerException in each of them.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private S3CompatibleRegion region;

    /**
     * Required. isAccessible calls condition.isNormal(), so a null condition throws there.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "SupportObjectLock", nullable = false)
    private Boolean supportObjectLock;

    /**
     * Both timestamps go through the custom PersistentDateTimeAsMillisLong type. Unlike the other
     * columns, they are nullable.
     */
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

    public S3CompatibleBucket setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public S3CompatibleBucket setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public S3CompatibleBucket setName(String name) {
        this.name = name;
        return this;
    }

    public S3CompatibleRegion getRegion() {
        return region;
    }

    public S3CompatibleBucket setRegion(S3CompatibleRegion region) {
        this.region = region;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    public Boolean getSupportObjectLock() {
        return supportObjectLock;
    }

    public S3CompatibleBucket setSupportObjectLock(Boolean supportObjectLock) {
        this.supportObjectLock = supportObjectLock;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public S3CompatibleBucket setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public S3CompatibleBucket setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Delegates to the region, so the bucket stores no discovery item of its own.
     */
    @Override
    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * Skips the region level: the hierarchy parent is the discovery item, the same object
     * getDiscoveryItem returns.
     */
    @Override
    public Hierarchical getParent() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * A bucket whose condition is normal still yields false when its discovery item is
     * inaccessible. The condition check runs first, so the parent is consulted only when it
     * passes.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    /**
     * Returns void, unlike the other setters, because it overrides an interface method with that
     * signature.
     */
    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Shows only name and uuid, leaving out the region and the timestamps.
        return "S3CompatibleBucket{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
