/*
 * Persists one region found for an account as a row of wasabi_Regions, linked to its
 * WasabiDiscoveryItem through DiscoveryItemId. It is the middle link of the parent chain: buckets
 * point to a region, and the region's parent is the account. Its accessibility therefore combines
 * its own stored condition with the condition the account derives from its state.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A region of a Wasabi account; its uuid is the region id ("eu-central-1", ...).
 */
@Entity
@Table(name = "wasabi_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class WasabiRegion implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<WasabiDiscoveryItem> {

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
     * Set through setCondition and never derived here. It must be non-null both when the row is
     * saved and when isAccessible runs.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Fetched eagerly because a bucket's getDiscoveryItem reaches the account through this field.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private WasabiDiscoveryItem discoveryItem;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        // Returns the account, whose own getParent returns null, which ends the chain.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Example: a region with a NORMAL condition under an account in state ERROR is not
        // accessible, because that account's condition is INACCESSIBLE.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public String toString() {
        return "WasabiRegion{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
