/*
 * Persists a network belonging to a vApp and presents it through the generic network interface.
 * The vApp is both its parent in the hierarchy and the route to its discovery item, so the
 * required usedInVapp link must be set before getParent, getDiscoveryItem or isAccessible is
 * called. The optional parentNetwork link ties it to a network of the virtual datacenter.
 * Accessibility requires both the network's own normal condition and an accessible vApp.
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
 * A network of a vApp, known by its name within the vApp; it may be connected to a network of the
 * virtual datacenter.
 */
@Entity
@Table(name = "vcloud_VappNetworks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VappNetwork implements Net, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Property names matching the usedInVapp and parentNetwork fields, used for queries; each must
     * stay equal to its field name.
     */
    public static final String COLUMN_VAPP = "usedInVapp";
    public static final String COLUMN_PARENT_NETWORK = "parentNetwork";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VappId", nullable = false)
    private Vapp usedInVapp;

    /**
     * Nullable: a vApp network need not connect to a datacenter network.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentNetworkId", nullable = true)
    private VdcNetwork parentNetwork;

    /**
     * Deployed, retainResources and fenceMode are optional; null means no value was stored.
     */
    @Basic
    @Column(name = "Deployed", nullable = true)
    private Boolean deployed;

    @Basic
    @Column(name = "RetainResources", nullable = true)
    private Boolean retainResources;

    @Basic
    @Column(name = "FenceMode", nullable = true)
    private String fenceMode;

    /**
     * Stored and settable, unlike in VappStorage, whose condition follows the vApp.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return usedInVapp;
    }

    @Override
    public boolean isAccessible() {
        // False when the condition is null or not normal; otherwise the vApp's own accessibility
        // decides.
        return getCondition() != null && getCondition().isNormal() && usedInVapp.isAccessible();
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
        // Delegates to the vApp, so the network always shares its vApp's discovery item.
        return usedInVapp.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Leaves out both lazy links, so printing never needs them loaded.
        return "VappNetwork{id=" + id + ", name='" + name + "', fenceMode='" + fenceMode + "', deployed=" + deployed
                + ", condition=" + condition + '}';
    }
}
