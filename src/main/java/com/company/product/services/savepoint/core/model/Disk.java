/*
 * JPA entity stored in the SavepointDisks table that records one virtual disk captured in a
 * savepoint, so savepoint disks can be handled through the VmVirtualDisk interface like hypervisor
 * disks. Each row belongs to exactly one Savepoint through the non-null SavepointId join column.
 * Accessibility and condition are not stored on the disk; they are read from the owning savepoint,
 * and the condition cannot be set here. Setters other than setId return the entity so calls can be
 * chained while building a disk.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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

@Entity
@Table(name = "SavepointDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Disk implements VmVirtualDisk {

    /**
     * Filled by the database identity column when the row is inserted, so it stays null on a disk
     * that has not been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Non-null column; the same value is also returned by getDiskIdentifier.
     */
    @Basic
    @Column(name = "Identifier", nullable = false)
    private String identifier;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Non-null; this is the only size stored, since allocated size is not persisted.
     */
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "StorageVid", nullable = true)
    private String storageVid;

    // datastore uuid:path to vmdk

    @Basic
    @Column(name = "StoragePath", nullable = true)
    private String storagePath;

    /**
     * Owning savepoint; it must be set before persisting, and getParent, isAccessible and
     * getCondition all read it.
     */
    @ManyToOne
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    @Basic
    @Column(name = "ControllerType", nullable = true)
    private String controllerType;

    /**
     * Nullable wrapper, so getIsBoot can return null and callers that unbox it must check first.
     */
    @Basic
    @Column(name = "IsBoot", nullable = true)
    private Boolean isBoot;

    /**
     * Nullable like isBoot; getIsRoot may return null.
     */
    @Basic
    @Column(name = "IsRoot", nullable = true)
    private Boolean isRoot;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be used inside a setter chain.
     */
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Disk setName(String name) {
        this.name = name;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Disk setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getStorageVid() {
        return storageVid;
    }

    public Disk setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public Disk setStoragePath(String storagePath) {
        this.storagePath = storagePath;
        return this;
    }

    public String getControllerType() {
        return controllerType;
    }

    public Disk setControllerType(String controllerType) {
        this.controllerType = controllerType;
        return this;
    }

    @Override
    public Long getCapacityInKb() {
        return capacityInKb;
    }

    @Override
    public Long getAllocatedInKb() {
        // Always reports the NO_DATA constant widened to long, whatever the disk holds, because
        // allocated size is not tracked for savepoint disks.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public String getDiskIdentifier() {
        // Delegates to the stored identifier, so both interface and entity getters return the same
        // value.
        return getIdentifier();
    }

    @Override
    public boolean isValid() {
        // Always true; no field is checked.
        return true;
    }

    public Disk setCapacityInKb(Long capacityInKb) {
        this.capacityInKb = capacityInKb;
        return this;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public Disk setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
        return this;
    }

    public Boolean getIsRoot() {
        return isRoot;
    }

    public Disk setIsRoot(Boolean isRoot) {
        this.isRoot = isRoot;
        return this;
    }

    public Boolean getIsBoot() {
        return isBoot;
    }

    public Disk setIsBoot(Boolean isBoot) {
        this.isBoot = isBoot;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // The savepoint is this disk's parent in the hierarchy; returns null if no savepoint was
        // set.
        return savepoint;
    }

    @Override
    public boolean isAccessible() {
        // Depends on the savepoint being set; with a null savepoint this throws
        // NullPointerException.
        return savepoint.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return savepoint.getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Always throws, because condition is derived from the owning savepoint and has no storage
        // of its own.
        throw new FeatureNotSupportedException();
    }

}
