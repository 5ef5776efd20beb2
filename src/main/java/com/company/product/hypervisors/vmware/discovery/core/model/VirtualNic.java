/*
 * Persists one discovered virtual network adapter as a JPA entity, linking its MAC address and
 * name to the owning virtual machine and its network. Accessibility, condition and discovery item
 * are all read through the owning machine rather than stored. Tenant copies from cloneInstance and
 * refreshes via updateItem both pass through the private update method, which copies only MAC and
 * name and stamps the current time.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access and the READ_WRITE second-level cache work as for the disk entity: Hibernate fills
 * the fields directly without calling setters.
 */
@Entity(name = "VmwareVirtualNic")
@Table(name = "vmware_VirtualNicks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant {
    /**
     * These hold the field names network and installedInVm, so each must change together with the
     * field it names.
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
    @Column(name = "Mac", nullable = false)
    private String mac;

    /**
     * Nullable in the table, but isAccessible, getCondition and getDiscoveryItem dereference it,
     * so those calls need a NIC attached to a machine.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = true)
    private VirtualMachine installedInVm;

    @ManyToOne
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualNic setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getMac() {
        return mac;
    }

    public VirtualNic setMac(String mac) {
        this.mac = mac;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualNic setName(String name) {
        this.name = name;
        return this;
    }

    public VirtualMachine getInstalledInVm() {
        return installedInVm;
    }

    public VirtualNic setInstalledInVm(VirtualMachine installedInVm) {
        this.installedInVm = installedInVm;
        return this;
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    public VirtualNic setNetwork(Network network) {
        this.network = network;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualNic setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public VirtualNic setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * The MAC address doubles as the identifier the interface exposes.
     */
    @Override
    public String getNicIdentifier() {
        return getMac();
    }

    @Override
    public Hierarchical getParent() {
        return this.installedInVm;
    }

    @Override
    public boolean isAccessible() {
        return this.installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return this.installedInVm.getCondition();
    }

    /**
     * Condition is owned by the machine, so setting it here always throws
     * FeatureNotSupportedException.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    /**
     * Only the tenant is set before update, so the copy carries MAC, name and a fresh timestamp
     * but no id, machine or network.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        VirtualNic virtualNic = new VirtualNic()
                .setMasterTenantVid(masterTenantVid);
        virtualNic.update(this);
        return virtualNic;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    /**
     * Casts the argument, so any other Identifiable type throws ClassCastException. Network,
     * machine and tenant stay as they were.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((VirtualNic)newItem);
        return this;
    }

    /**
     * Updated is set to the current time rather than copied, so each refresh or clone moves the
     * timestamp.
     */
    private void update(VirtualNic virtualNic) {
        setMac(virtualNic.getMac())
                .setName(virtualNic.getName())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Prints only plain columns, so building the string reads no related machine or network.
     */
    @Override
    public String toString() {
        return "VirtualNic{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
