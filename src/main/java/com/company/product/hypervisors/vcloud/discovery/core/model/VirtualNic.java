/*
 * Persists one network card of a vCloud VM, known to callers by its MAC and optionally linked to a
 * vApp network. Condition, accessibility and discovery item all come from the owning VM, and
 * setting a condition is refused.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.i18n.RenderingUtils;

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
 * A network card of a vCloud VM, connected to a network of its vApp. Its MAC is its identifier.
 * Queries must use the entity name VcloudVirtualNic.
 */
@Entity(name = "VcloudVirtualNic")
@Table(name = "vcloud_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualNic implements Identifiable, VmVirtualNic, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Entity attribute names for querying NICs by network or by VM.
     */
    public static final String NETWORK_COLUMN = "network";
    public static final String VM_COLUMN = "installedInVm";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    /**
     * Non-nullable, as it doubles as the NIC identifier.
     */
    @Basic
    @Column(name = "Mac", nullable = false)
    private String mac;

    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    /**
     * Nullable for a card attached to no network; FilterRemoveListOperation then has no network to
     * spare.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId", nullable = true)
    private VappNetwork network;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Narrows the return type to VappNetwork, which the removal filter uses without a cast.
     */
    @Override
    public VappNetwork getNetwork() {
        return network;
    }

    @Override
    public String getNicIdentifier() {
        return getMac();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Accessible exactly when its VM is.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Refused because the condition is the VM's.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Passes the MAC through the rendering helper before printing, and leaves out the VM and
        // network.
        return "VirtualNic{id=" + id + ", name='" + name + "', mac='" + RenderingUtils.obfuscate(mac) + "'}";
    }
}
