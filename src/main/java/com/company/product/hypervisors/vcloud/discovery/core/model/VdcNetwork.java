/*
 * Persists a network of a virtual datacenter and presents it through the generic network
 * interface. The required usedInVdc link is its parent and the source of its discovery item.
 * Accessibility needs both its own normal condition and an accessible datacenter.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;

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
 * A network of a virtual datacenter that vApp networks connect to.
 */
@Entity
@Table(name = "vcloud_VirtualDatacentersNetworks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VdcNetwork implements Net, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Property name matching the usedInVdc field, used for queries; it must stay equal to that
     * field name.
     */
    public static final String COLUMN_VDC = "usedInVdc";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The vCloud id of the network.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Optional; null when no fence mode was stored.
     */
    @Basic
    @Column(name = "FenceMode", nullable = true)
    private String fenceMode;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VdcId", nullable = false)
    private VirtualDatacenter usedInVdc;

    /**
     * Stored and settable through setCondition; a null condition makes isAccessible false.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return usedInVdc;
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits: the datacenter is consulted only once the network's own condition is
        // normal.
        return getCondition() != null && getCondition().isNormal() && usedInVdc.isAccessible();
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
    public VcloudDiscoveryItem getDiscoveryItem() {
        // Delegates to the datacenter, so the usedInVdc link must be set.
        return usedInVdc.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Prints scalar fields only and skips the lazy datacenter link.
        return "VdcNetwork{id=" + id + ", name='" + name + "', uuid='" + uuid + "', condition=" + condition + '}';
    }
}
