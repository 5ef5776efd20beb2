/*
 * Persists one disk of a vCloud VM with its sizes, backing file, type and placement on a datastore
 * and storage profile. Condition, accessibility and discovery item are all taken from the owning
 * VM, so a disk holds no such state of its own and setting its condition is refused.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
 * A disk of a vCloud VM, identified within the VM by its vCloud disk id. Placement and backing
 * come from the vCenter that runs the VM. Queries must use the entity name VcloudVirtualDisk.
 */
@Entity(name = "VcloudVirtualDisk")
@Table(name = "vcloud_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements Identifiable, VmVirtualDisk, DiscoveryItemAware<VcloudDiscoveryItem> {

    public enum TYPE {
        FLAT,
        RAW,
        SPARSE,
        PMEM
    }

    public enum SUPPORTED_STATE {
        SUPPORTED,
        INDEPENDENT,
        PHYSICAL,
        ON_PMEM_DATASTORE
    }

    /**
     * Entity attribute names for querying disks by VM or by datastore.
     */
    public static final String VM_COLUMN = "installedInVm";
    public static final String DATASTORE_COLUMN = "datastore";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Numeric vCloud disk id, unique only within one VM and exposed as text by getDiskIdentifier.
     */
    @Basic
    @Column(name = "Identifier", nullable = false)
    private Integer identifier;

    /**
     * Like the two sizes below, a non-null figure in kilobytes, as the column names state.
     */
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;

    @Basic
    @Column(name = "AllocatedWithSnapshotsInKb", nullable = false)
    private Long allocatedWithSnapshotsInKb;

    @Basic
    @Column(name = "FileName", nullable = true, length = 4096)
    private String fileName;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "ControllerName", nullable = true)
    private String controllerName;

    /**
     * Loaded eagerly with the disk, unlike the storage profile, so the datastore is at hand
     * whenever a disk is read.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DatastoreId", nullable = true)
    private Datastore datastore;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageProfileId", nullable = true)
    private VdcStorageProfile storageProfile;

    /**
     * Default eager fetch; every delegating method below dereferences this VM, so a disk must
     * always have one.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    /**
     * Nullable, so readers must handle a disk whose supported state was never set.
     */
    @Basic
    @Column(name = "SupportedState", nullable = true)
    private SUPPORTED_STATE supportedState;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The disk's vCloud id identifies it within its VM.
     */
    @Override
    public String getDiskIdentifier() {
        // For identifier 2000 this returns "2000"; a null identifier gives null rather than the
        // text "null" that String.valueOf would produce.
        return identifier == null ? null : String.valueOf(identifier);
    }

    public boolean isRaw() {
        return TYPE.RAW == type;
    }

    @Override
    public boolean isValid() {
        // Reads a null flag as false.
        return Boolean.TRUE.equals(valid);
    }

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
        // A disk has no condition column; it reports its VM's.
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Refused because the condition belongs to the VM; set it there instead.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        // Reached through the VM, since the disk stores no discovery item.
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Omits the datastore, storage profile and VM so that printing a disk prints no related
        // entity.
        return "VirtualDisk{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", identifier=" + identifier +
                ", capacityInKb=" + capacityInKb +
                ", allocatedInKb=" + allocatedInKb +
                ", fileName='" + fileName + '\'' +
                ", type=" + type +
                ", valid=" + valid +
                ", supportedState=" + supportedState +
                '}';
    }
}
