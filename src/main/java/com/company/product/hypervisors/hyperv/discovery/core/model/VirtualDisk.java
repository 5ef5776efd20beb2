/*
 * Maps one disk of a Hyper-V VM to a database row. Condition, accessibility, parent and discovery
 * item all come from the owning VM, and the disk's UUID serves as its identifier. A private update
 * step copies the descriptive fields from another disk and stamps the current time. cloneInstance
 * and updateItem both run through that step, so the two stay in line when a field is added. Lombok
 * generates chainable getters and setters for every field.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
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
 * A disk of a Hyper-V VM: a virtual hard disk file, a shared disk, or a pass-through physical
 * disk. Only virtual disks are valid for processing. Queries must use the entity name
 * HypervVirtualDisk.
 */
@Entity(name = "HypervVirtualDisk")
@Table(name = "hyperv_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements Identifiable, DiscoveryItemAware<HypervDiscoveryItem>, VmVirtualDisk, CanAssignToTenant {

    /**
     * Ordinals or names are stored in the Type column by JPA enum mapping. isShared and isPhysical
     * test for SHARED and PHYSICAL; VIRTUAL is the remaining case.
     */
    public enum TYPE {
        VIRTUAL,
        SHARED,
        PHYSICAL
    }

    /**
     * Field names used as query property paths.
     */
    public static final String COLUMN_VM = "installedInVm";
    /**
     * The constants equal the field names, so renaming installedInVm or fileName means changing
     * them too.
     */
    public static final String COLUMN_FILE_NAME = "fileName";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "FileName", nullable = false, length = 4096)
    private String fileName;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Both size fields are Longs that cannot be null when saved; update copies them unchanged from
     * the source disk.
     */
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;

    /**
     * Nullable, as is controller, since not every disk reports a SCSI id or a controller.
     */
    @Basic
    @Column(name = "ScsiId", nullable = true)
    private String scsiId;

    @Basic
    @Column(name = "Controller", nullable = true)
    private String controller;

    /**
     * Stored as a Boolean; isValid treats null as false.
     */
    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    /**
     * Every delegating method below dereferences this VM, so a disk whose VM is unset throws
     * NullPointerException there.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Set only through cloneInstance or its setter; update never copies it, so updateItem keeps
     * the current tenant vid.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * The UUID is the identifier, so two disks with the same UUID are indistinguishable through
     * this interface.
     */
    @Override
    public String getDiskIdentifier() {
        return getUuid();
    }

    /**
     * Example: a valid of null or false gives false; only Boolean.TRUE gives true.
     */
    @Override
    public boolean isValid() {
        return Boolean.TRUE.equals(valid);
    }

    /**
     * Compares identity on the enum, so a disk with a null type is neither shared nor physical.
     */
    public boolean isShared() {
        return TYPE.SHARED == type;
    }

    public boolean isPhysical() {
        return TYPE.PHYSICAL == type;
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    /**
     * A disk has no state of its own; it is exactly as accessible as its VM.
     */
    @Override
    public boolean isAccessible() {
        return installedInVm.isAccessible();
    }

    /**
     * Read from the VM on every call, so it changes whenever the VM's condition changes.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition follows the VM, so it cannot be set on the disk.
        throw new FeatureNotSupportedException();
    }

    /**
     * The disk belongs to the same discovery item as its VM.
     */
    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    /**
     * The clone carries the descriptive fields and the given tenant vid; id and VM stay unset.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        VirtualDisk disk = new VirtualDisk().setMasterTenantVid(masterTenantVid);
        disk.update(this);
        return disk;
    }

    /**
     * The argument must be a VirtualDisk, or the cast throws ClassCastException. Id, VM and tenant
     * vid stay as they were, and the same instance is returned.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((VirtualDisk) newItem);
        return this;
    }

    /**
     * Copies nine descriptive fields, then sets updated to the current time rather than to the
     * source's updated. Example: merging a rescan changes name and sizes, and updated becomes now.
     */
    private void update(VirtualDisk disk) {
        setName(disk.getName())
                .setFileName(disk.getFileName())
                .setUuid(disk.getUuid())
                .setType(disk.getType())
                .setCapacityInKb(disk.getCapacityInKb())
                .setAllocatedInKb(disk.getAllocatedInKb())
                .setScsiId(disk.getScsiId())
                .setController(disk.getController())
                .setValid(disk.getValid())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Leaves out the VM and the tenant vid, so printing does not walk into the VM.
     */
    @Override
    public String toString() {
        return "VirtualDisk{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", fileName='" + fileName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", type=" + type +
                ", capacityInKb=" + capacityInKb +
                ", allocatedInKb=" + allocatedInKb +
                ", scsiId='" + scsiId + '\'' +
                ", controller='" + controller + '\'' +
                ", valid=" + valid +
                ", updated=" + updated +
                '}';
    }
}
