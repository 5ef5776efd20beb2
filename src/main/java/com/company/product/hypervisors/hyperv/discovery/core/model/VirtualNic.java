/*
 * Maps one network adapter of a Hyper-V VM to a database row, with an optional link to the network
 * it is attached to. Condition, accessibility, parent and discovery item all come from the owning
 * VM. The MAC is used as the adapter's identifier. A private update step copies name, UUID and MAC
 * and stamps the time, and both cloneInstance and updateItem go through it.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
 * A network adapter of a Hyper-V VM. Its MAC serves as its identifier. Queries must use the
 * entity name HypervVirtualNic.
 */
@Entity(name = "HypervVirtualNic")
@Table(name = "hyperv_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualNic implements Identifiable, VmVirtualNic, DiscoveryItemAware<HypervDiscoveryItem>, CanAssignToTenant {

    /**
     * The constants equal the field names network and installedInVm, so they must change with
     * those fields.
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

    /**
     * Nullable, and getNicIdentifier returns it as is, so the identifier can be null.
     */
    @Basic
    @Column(name = "Mac", nullable = true)
    private String mac;

    /**
     * Every delegating method dereferences this VM, so an adapter whose VM is unset throws
     * NullPointerException there.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    /**
     * Nullable: an adapter may be connected to no switch.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId")
    private Network network;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Written only through cloneInstance or its setter; update leaves it alone.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    /**
     * Has no state of its own; it is exactly as accessible as its VM.
     */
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

    /**
     * Returns the Hyperv Network type, and null when the adapter has no network.
     */
    @Override
    public Network getNetwork() {
        return network;
    }

    @Override
    public String getNicIdentifier() {
        return getMac();
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    /**
     * The clone gets the tenant vid, name, uuid and MAC; id, VM and network stay unset.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        VirtualNic nic = new VirtualNic().setMasterTenantVid(masterTenantVid);
        nic.update(this);
        return nic;
    }

    /**
     * The argument must be a VirtualNic, or the cast throws ClassCastException. Id, VM, network
     * and tenant vid are kept.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((VirtualNic) newItem);
        return this;
    }

    /**
     * Copies only name, UUID and MAC and stamps the current time, so a change of network is never
     * carried over by this step.
     */
    private void update(VirtualNic nic) {
        setName(nic.getName())
                .setUuid(nic.getUuid())
                .setMac(nic.getMac())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * The MAC goes through RenderingUtils before printing and is never written raw. The VM and
     * network are left out.
     */
    @Override
    public String toString() {
        return "VirtualNic{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", mac='" + RenderingUtils.obfuscate(mac) + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
