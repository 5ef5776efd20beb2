/*
 * Maps one storage container row of a NutanixCluster and presents it through the shared Storage
 * and Hierarchical interfaces. Accessibility, state and the discovery item all come from the
 * stored condition and the owning cluster. A container counts as accessible only when its own
 * condition is normal and its cluster is accessible. Capacity and free space are nullable Longs
 * read as primitives, with null taken as 0. Allocated and consumed space are computed from them,
 * never stored. Compression and deduplication are reported as fixed values.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A storage container of a Nutanix cluster.
 */
@Entity
@Table(name = "nutanix_StorageContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class StorageContainer implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<NutanixDiscoveryItem> {

    /**
     * Property names rather than database column names, for queries that filter containers by uuid
     * or by owning cluster.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_CLUSTER = "cluster";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    private Long id;

    /**
     * Fetched lazily and returned as is by getParent. isAccessible and getDiscoveryItem call
     * through it, and nullable = false requires it on persisted rows.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    @Getter
    @Setter
    private NutanixCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    @Setter
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    @Getter
    @Setter
    private String uuid;

    /**
     * Lombok generates no accessors here. getCondition and setCondition are written out below as
     * interface overrides.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Capacity and free space in bytes. getCapacity and getFreeSpace unbox them for the Storage
     * interface.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    @Setter
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    @Setter
    private Long freeSpace;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    private DateTime added;

    /**
     * Lombok generates only a setter here. getUpdated is written out below as the interface
     * override.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Setter
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return cluster;
    }

    @Override
    public boolean isAccessible() {
        // The container's own condition is checked first, so the cluster is consulted only when
        // that condition is normal. A null condition fails on the isNormal call.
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

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return cluster.getDiscoveryItem();
    }

    @Override
    public String getTypeName() {
        // No type or location name is kept for a container, so both getters return null.
        return null;
    }

    @Override
    public String getLocationName() {
        return null;
    }

    @Override
    public COMPRESSION getCompression() {
        // Compression and deduplication are not tracked. These four methods always report
        // DISABLED, false and ratios of 0.
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public int getCompressionRatio() {
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public boolean isOnline() {
        // Online status is identical to isAccessible, so it also depends on the cluster.
        return isAccessible();
    }

    @Override
    public long getCapacity() {
        // A null field reads as 0 instead of failing on unboxing. The same holds for getFreeSpace.
        return capacity == null ? 0 : capacity;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace == null ? 0 : freeSpace;
    }

    /**
     * Allocated is capacity minus free space.
     */
    @Override
    public long getAllocated() {
        // For capacity 1000 and free space 250 this gives 750, and with both null it gives 0.
        // Nothing clamps the result, so free space above capacity yields a negative value.
        return getCapacity() - getFreeSpace();
    }

    @Override
    public long getConsumed() {
        // Consumed space is reported as exactly the allocated space.
        return getAllocated();
    }

    @Override
    public Stateful.STATE getState() {
        // NORMAL maps to OK, and NOT_FOUND and INACCESSIBLE both map to INACCESSIBLE. Any other
        // condition throws FeatureNotSupportedException, and a null condition fails in the switch
        // itself.
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public String toString() {
        // Prints only its own scalar fields, so the lazy cluster association is never touched
        // while logging.
        return "StorageContainer{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacity=" + capacity +
                ", freeSpace=" + freeSpace +
                ", condition=" + condition +
                '}';
    }
}
