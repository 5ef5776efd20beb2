/*
 * Maps one virtual disk row of a VM, with Lombok generating chained getters and setters for every
 * field. The disk has no condition or accessibility of its own. Parent, accessibility, condition
 * and discovery item all delegate to the owning VirtualMachine, and setting a condition is
 * rejected. Its identifier is its uuid. Validity comes from a nullable Boolean in which null means
 * not valid. The link to a storage container is optional and fetched eagerly.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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
 * A disk of a Nutanix VM. A disk on a volume group carries the group's uuid. Queries must use
 * the entity name NutanixVirtualDisk.
 */
@Entity(name = "NutanixVirtualDisk")
@Table(name = "nutanix_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements DiscoveryItemAware<NutanixDiscoveryItem>, VmVirtualDisk {

    /**
     * Property names of the VM and container associations, for queries that select disks by VM or
     * by container.
     */
    public static final String COLUMN_VM = "installedInVm";
    public static final String COLUMN_STORAGE_CONTAINER = "storageContainer";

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
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "Shared", nullable = false)
    private Boolean shared;

    @Basic
    @Column(name = "OnVolumeGroup", nullable = false)
    private Boolean onVolumeGroup;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    /**
     * Nullable: a disk whose container is not known has none.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "StorageContainerId", nullable = true)
    private StorageContainer storageContainer;

    /**
     * This association is required. Every delegating method below dereferences it, so a disk
     * without a VM fails on those calls.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getDiskIdentifier() {
        // The identifier is the uuid, so code that matches disks by identifier compares uuid
        // strings.
        return getUuid();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Accessibility comes entirely from the VM, and no field of the disk is consulted.
        // getCondition works the same way.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition follows the VM, so it cannot be set on the disk.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isValid() {
        // Boolean.TRUE.equals makes a null value read as false instead of throwing on unboxing.
        return Boolean.TRUE.equals(valid);
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        // The discovery item is reached through the VM, so it always matches the VM's item.
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // The container and VM associations are left out, so printing a disk never loads or prints
        // them.
        return "VirtualDisk{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacityInKb=" + capacityInKb +
                ", shared=" + shared +
                ", onVolumeGroup=" + onVolumeGroup +
                ", valid=" + valid +
                ", updated=" + updated +
                '}';
    }
}
