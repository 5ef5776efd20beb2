/*
 * Persists one disk of a physical machine and exposes it through the hypervisor disk interface, so
 * code that handles virtual disks can treat it the same way. Validity comes from the supported
 * flag, while the discovery item, accessibility and condition are all read from the owning
 * machine; a disk's condition cannot be set. A refresh runs through cloneInstance and updateItem,
 * which share the private update. That update copies the scalar fields but not the volume links,
 * which live in a many-to-many table that Volume also maps.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A disk of a physical machine. The uuid is the collector's disk id (for example _dev_sda) and is
 * also the disk identifier that disk mappings use. The size is in bytes.
 */
@Entity(name = "PhysicalDisk")
@Table(name = "physical_Disks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Disk implements VmVirtualDisk, Identifiable, CanAssignToTenant, DiscoveryItemAware<PhysicalDiscoveryItem> {

    public enum TYPE {BASIC, DYNAMIC, UNKNOWN}

    public enum CONTROLLER_TYPE {IDE, SATA, SCSI, NVME, UNKNOWN}

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "Type", nullable = true)
    private TYPE type;

    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    @Basic
    @Column(name = "Supported", nullable = true)
    private Boolean supported;

    @Basic
    @Column(name = "BootRecordType", nullable = true)
    private String bootRecordType;

    @Basic
    @Column(name = "ControllerType", nullable = true)
    private CONTROLLER_TYPE controllerType;

    /**
     * The cluster flag has hand-written accessors: setIsCluster writes it and isClusterDisk reads
     * it, treating null as false.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    @Basic
    @Column(name = "IsCluster", nullable = true)
    private Boolean cluster;

    /**
     * The required owning machine; getDiscoveryItem, isAccessible and getCondition all dereference
     * it.
     */
    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    /**
     * The volumes on this disk. A logical volume spanning several disks is linked to each of them.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "physical_DisksVolumes",
            joinColumns = {@JoinColumn(name = "DiskId")},
            inverseJoinColumns = {@JoinColumn(name = "VolumeId")}
    )
    private List<Volume> volumes;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Returns this so it chains with the generated setters, as update does.
     */
    public Disk setIsCluster(Boolean cluster) {
        this.cluster = cluster;
        return this;
    }

    /**
     * Both null and false read as not a cluster disk.
     */
    public boolean isClusterDisk() {
        return Boolean.TRUE.equals(cluster);
    }

    /**
     * The size in KB, 0 while no size is known.
     */
    public Long getCapacityInKb() {
        // Integer division truncates: for example 1536 bytes give 1 KB and 1023 bytes give 0.
        return size == null ? 0L : size / 1024L;
    }

    @Override
    public String getDiskIdentifier() {
        return uuid;
    }

    @Override
    public boolean isValid() {
        // Only an explicit true in supported makes the disk valid; null counts as not valid.
        return Boolean.TRUE.equals(supported);
    }

    @Override
    public PhysicalDiscoveryItem getDiscoveryItem() {
        // Reads through the machine, so it throws NullPointerException on a disk whose machine is
        // not set yet, such as a fresh clone.
        return physicalMachine.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return physicalMachine;
    }

    /**
     * A disk is exactly as accessible as its machine.
     */
    @Override
    public boolean isAccessible() {
        return physicalMachine.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return physicalMachine.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // A disk has no condition of its own, since getCondition mirrors the machine, so any
        // attempt to set one fails with FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    /**
     * The copy has no id, no machine and no volumes; the caller sets the machine and the volume
     * links are built afterwards.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The volume list starts as an empty list, not null, so links can be added to the copy
        // without creating the list first.
        Disk disk = new Disk().setMasterTenantVid(masterTenantVid).setVolumes(new ArrayList<>());
        disk.update(this);
        return disk;
    }

    /**
     * Copies the scalar fields; the volume links are left as they are.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((Disk) newItem);
        return this;
    }

    private void update(Disk disk) {
        // Copies every scalar field, including the cluster flag, which is read from the field
        // because it has no generated getter; id, machine, tenant and volumes are untouched.
        setUuid(disk.getUuid())
                .setName(disk.getName())
                .setType(disk.getType())
                .setSize(disk.getSize())
                .setSupported(disk.getSupported())
                .setBootRecordType(disk.getBootRecordType())
                .setControllerType(disk.getControllerType())
                .setIsCluster(disk.cluster);
    }

    @Override
    public String toString() {
        return "Disk{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", size=" + size +
                ", controllerType=" + controllerType +
                '}';
    }
}
