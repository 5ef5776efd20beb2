/*
 * A JPA entity for a pool found during discovery, stored in proxmox_Pools and kept in Hibernate's
 * read-write second-level cache. Each pool belongs to one discovery item through a lazily loaded,
 * non-null many-to-one link, and that item is also the pool's parent in the Hierarchical tree.
 * Accessibility is worked out up that tree: the pool is accessible only when its own condition is
 * normal and its parent reports itself accessible.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "proxmox_Pools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class ProxmoxPool implements Identifiable, Hierarchical, DiscoveryItemAware<ProxmoxDiscoveryItem> {
    /**
     * Entity attribute names for queries; they match the Java field names, not the capitalised
     * table columns such as Name or Id.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter
    @Setter
    @Column(name = "Id")
    private Long id;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private ProxmoxDiscoveryItem discoveryItem;

    @Getter
    @Setter
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Getter
    @Setter
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Only a getter is generated here. The setter is written by hand below because, with chained
     * accessors, Lombok's setter would return ProxmoxPool instead of the void that the overridden
     * interface method declares.
     */
    @Getter
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Getter
    @Setter
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Getter
    @Setter
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public boolean isAccessible() {
        // The && short-circuits, so the parent is not asked when the pool's own condition is not
        // normal. Asking it initialises the lazily fetched discovery item, which needs an open
        // Hibernate session if the item is not loaded yet.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(discoveryItem);
    }

    @Override
    public String toString() {
        return "ProxmoxStorage{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", condition=" + condition +
                '}';
    }
}
