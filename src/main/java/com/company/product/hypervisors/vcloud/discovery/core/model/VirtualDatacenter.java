/*
 * Persists one virtual datacenter under an organization, linked to the vCenter and resource pool
 * that back it, and owns its networks and storage profiles through cascading collections. It sits
 * below its organization in the inventory tree and takes both its accessibility and its discovery
 * item from there, so the organization must be set before either is asked for.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

import java.util.ArrayList;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual datacenter of an organization, backed by a resource pool of one vCenter. Its networks
 * and storage profiles are owned by it. Queries must use the entity name VcloudVirtualDatacenter.
 */
@Entity(name = "VcloudVirtualDatacenter")
@Table(name = "vcloud_VirtualDatacenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDatacenter implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem>, VirtualCenterAware {

    /**
     * Entity attribute names used when querying by organization or by vCloud id.
     */
    public static final String COLUMN_ORGANIZATION = "organization";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The vCloud id of the virtual datacenter.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OrganizationId", nullable = false)
    private Organization organization;

    /**
     * Nullable, so a datacenter may be stored with no known vCenter and getVirtualCenter then
     * returns null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = true)
    private VirtualCenter virtualCenter;

    @Basic
    @Column(name = "ResourcePoolMorId", nullable = true)
    private String resourcePoolMorId;

    /**
     * The highest VM hardware version the provider datacenter supports.
     */
    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    /**
     * Mapped as non-nullable, yet isEnabled still reads null as false for objects not yet saved.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    /**
     * The status vCloud reports for the datacenter, as text.
     */
    @Basic
    @Column(name = "Status", nullable = true)
    private String status;

    /**
     * Networks are owned: every change cascades, a network dropped from this list is deleted as an
     * orphan, and the list loads ordered by name. Mutate the list in place, since Hibernate
     * rejects replacing an orphan-removal collection on a managed entity.
     */
    @OneToMany(mappedBy = "usedInVdc", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VdcNetwork> vdcNetworks = new ArrayList<>();

    /**
     * Same ownership, cascade and name ordering as the networks.
     */
    @OneToMany(mappedBy = "usedInVdc", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VdcStorageProfile> vdcStorageProfiles = new ArrayList<>();

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Alongside the generated getEnabled, gives a primitive answer in which null counts as false.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    @Override
    public Hierarchical getParent() {
        return organization;
    }

    @Override
    public boolean isAccessible() {
        // Requires a normal condition here and an accessible organization; the organization is
        // reached only when the own check passes.
        return getCondition() != null && getCondition().isNormal() && organization.isAccessible();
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
        // There is no discovery item column here; it is read through the organization, which loads
        // that lazy association.
        return organization.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Prints only scalar fields, leaving the lazy organization, vCenter and collections
        // unloaded.
        return "VirtualDatacenter{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", resourcePoolMorId='" + resourcePoolMorId + '\'' +
                ", hwVersion=" + hwVersion +
                ", enabled=" + enabled +
                ", status='" + status + '\'' +
                ", condition=" + condition +
                '}';
    }
}
