/*
 * JPA entity for one region found under an S3-compatible discovery item, stored with field access
 * and a read-write second-level cache. It sits in a hierarchy between its discovery item, which is
 * its parent, and the buckets that point back to it through their region field. Most setters
 * return this so calls can be chained, but setId and setCondition return nothing. Whether a region
 * is accessible depends on both its own condition and its parent's.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "s3Compatible_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@SuppressWarnings("PointlessBooleanExpression")
public class S3CompatibleRegion implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<S3CompatibleDiscoveryItem> {

    /**
     * Both constants equal Java field names, not column names, so they name entity attributes
     * rather than table columns.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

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
    private CONDITION condition;

    /**
     * Loaded eagerly with the region, so getParent and isAccessible reach the discovery item
     * without a further fetch.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private S3CompatibleDiscoveryItem discoveryItem;

    /**
     * The bucket's region field owns the foreign key. CascadeType.ALL carries persist, merge and
     * remove on the region over to every bucket in this list.
     */
    @OneToMany(mappedBy = "region", cascade = CascadeType.ALL)
    private List<S3CompatibleBucket> buckets;

    /**
     * The custom Hibernate type stores the DateTime as a long count of milliseconds.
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

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public S3CompatibleRegion setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public S3CompatibleRegion setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    @Override
    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return this.discoveryItem;
    }

    public S3CompatibleRegion setDiscoveryItem(S3CompatibleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public S3CompatibleRegion setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public S3CompatibleRegion setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public List<S3CompatibleBucket> getBuckets() {
        return this.buckets;
    }

    public S3CompatibleRegion setBuckets(List<S3CompatibleBucket> buckets) {
        this.buckets = buckets;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits: the parent is asked only when this region's condition is normal. A
        // non-normal condition on the region or on any level above it makes the region
        // inaccessible.
        return this.condition.isNormal() && this.getParent().isAccessible();
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Only name and uuid are printed, so the buckets collection and the discovery item are not
        // touched.
        return "S3CompatibleRegion{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
