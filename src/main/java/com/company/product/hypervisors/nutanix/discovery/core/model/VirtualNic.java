/*
 * Maps one virtual network card of a VM, with Lombok generating chained getters and setters. Like
 * the disk entity, it takes its parent, accessibility, condition and discovery item from the
 * owning VirtualMachine and rejects a direct condition change. getNicIdentifier identifies it by
 * its MAC. Its optional Network link is what FilterRemoveListOperation follows to keep a network
 * whose NIC is spared.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * A network card of a Nutanix VM; its MAC serves as name, uuid and identifier.
 */
@Entity(name = "NutanixVirtualNic")
@Table(name = "nutanix_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<NutanixDiscoveryItem> {

    /**
     * Property names of the network and VM associations, for queries that select NICs by network
     * or by VM.
     */
    public static final String NETWORK_COLUMN = "network";
    public static final String VM_COLUMN = "installedInVm";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Mac", nullable = false)
    private String mac;

    /**
     * This association is required. The delegating methods below dereference it, so a NIC without
     * a VM fails on those calls.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    /**
     * Nullable: a NIC may exist without a known network.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId")
    private Network network;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition follows the VM, so it cannot be set on the NIC.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Network getNetwork() {
        // Written out so the method satisfies VmVirtualNic while returning the concrete Network
        // type. It returns null when no network is linked.
        return network;
    }

    @Override
    public String getNicIdentifier() {
        // The identifier is the MAC, not the uuid, so code that matches NICs by identifier
        // compares MAC strings.
        return getMac();
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }
}
