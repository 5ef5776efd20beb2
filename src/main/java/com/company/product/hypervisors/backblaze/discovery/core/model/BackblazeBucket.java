/*
 * Persistent bucket entity in the backblaze_Bucket table, linked many-to-one to the discovery item
 * that serves as its parent in the hierarchy. A bucket is accessible only when its own condition
 * is normal and its parent is also accessible. As a result, a single inaccessible account makes
 * every bucket under it inaccessible. Setters return this, and the entity is held in a read-write
 * second-level cache.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "backblaze_Bucket")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
@Getter
@Setter
public class BackblazeBucket implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<BackblazeDiscoveryItem> {

    /**
     * Field name of the discovery item relation, kept as a constant so queries that filter buckets
     * by their account can refer to it.
     */
    public static final String COLUMN_DISCOVERY = "discoveryItem";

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
     * Fetched eagerly because getParent and isAccessible read the discovery item directly.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private BackblazeDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Condition", nullable = true)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "SupportObjectLock", nullable = true)
    private Boolean supportObjectLock;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Walks up to the discovery item, which is accessible only when its state info exists and
        // its state is neither INACCESSIBLE nor ERROR.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Prints only the name and uuid and leaves out the linked discovery item.
        return "Bucket{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
