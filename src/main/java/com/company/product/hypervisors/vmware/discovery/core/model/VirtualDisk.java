/*
 * Persists one discovered virtual disk as a JPA entity: sizes in kilobytes, its backing file,
 * datastore and owning virtual machine. It also works out, from the IO filter and controller
 * fields, whether the disk supports RTR. Accessibility and condition are not stored but read from
 * the owning machine, so a disk keeps no state of its own for them. Tenant copies are made by
 * cloneInstance and refreshed by updateItem; both go through the private update method, which
 * copies the discovered values and stamps the current time.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

/**
 * Field access means Hibernate reads and writes the fields directly, so setters do not run when
 * rows are loaded. The READ_WRITE strategy keeps loaded disks in the second-level cache.
 */
@Entity(name = "VmwareVirtualDisk")
@Table(name = "vmware_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualDisk implements VmVirtualDisk, CanAssignToTenant {
    /**
     * Prefix that isIde matches case-sensitively against the controller name.
     */
    private static final String IDE = "IDE";

    public enum TYPE {
        FLAT,
        RAW,
        SPARSE,
        PMEM
    }

    /**
     * Stored by ordinal like TYPE, so new states belong at the end.
     */
    public enum SUPPORTED_STATE {
        SUPPORTED,
        INDEPENDENT,
        PHYSICAL,
        ON_PMEM_DATASTORE
    }

    /**
     * Only the constant names are used, as the strings returned from getRtrUnsupportedReason.
     */
    public enum RTR_UNSUPPORTED_DISK_REASON {
        NO_IO_FILTER,
        IDE_TYPE
    }

    /**
     * These match the field names installedInVm and datastore, so renaming either field means
     * changing the matching constant.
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
    @Column(name = "FileName", nullable = false)
    private String fileName;

    @Basic
    @Column(name = "Identifier", nullable = false)
    private Integer identifier;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Eager fetch loads the datastore together with the disk.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DatastoreId", nullable = false)
    private Datastore datastore;

    /**
     * Nullable in the table, but isAccessible and getCondition dereference it, so those calls need
     * a disk attached to a machine.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = true)
    private VirtualMachine installedInVm;

    @Basic
    @Column(name = "IoFilter", nullable = true)
    private String ioFilter;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    /**
     * Mapped through a custom Hibernate type rather than a plain column type; update sets it to
     * the current time.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "SupportedState")
    private SUPPORTED_STATE supportedState;



    @Basic
    @Column(name = "ControllerName", nullable = true)
    private String controllerName;

    public TYPE getType() {
        return type;
    }

    public VirtualDisk setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Long getAllocatedWithSnapshotsInKb() {
        return allocatedWithSnapshotsInKb;
    }

    public VirtualDisk setAllocatedWithSnapshotsInKb(Long allocatedWithSnapshotsInKb) {
        this.allocatedWithSnapshotsInKb = allocatedWithSnapshotsInKb;
        return this;
    }

    @Override
    public Long getAllocatedInKb() {
        return allocatedInKb;
    }

    public VirtualDisk setAllocatedInKb(Long allocatedInKb) {
        this.allocatedInKb = allocatedInKb;
        return this;
    }

    public Integer getIdentifier() {
        return identifier;
    }

    public VirtualDisk setIdentifier(Integer identifier) {
        this.identifier = identifier;
        return this;
    }

    public Datastore getDatastore() {
        return datastore;
    }

    public VirtualDisk setDatastore(Datastore datastore) {
        this.datastore = datastore;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public VirtualDisk setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualDisk setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Long getCapacityInKb() {
        return capacityInKb;
    }

    /**
     * The backing file name serves as the disk identifier the interface requires.
     */
    @Override
    public String getDiskIdentifier() {
        return getFileName();
    }

    public VirtualDisk setCapacityInKb(Long capacityInKb) {
        this.capacityInKb = capacityInKb;
        return this;
    }


    public VirtualMachine getInstalledInVm() {
        return installedInVm;
    }

    public VirtualDisk setInstalledInVm(VirtualMachine installedInVm) {
        this.installedInVm = installedInVm;
        return this;
    }

    public String getIoFilter() {
        return ioFilter;
    }

    public VirtualDisk setIoFilter(String ioFilter) {
        this.ioFilter = ioFilter;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualDisk setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public VirtualDisk setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public SUPPORTED_STATE getSupportedState() {
        return supportedState;
    }

    public VirtualDisk setSupportedState(SUPPORTED_STATE supportedState) {
        this.supportedState = supportedState;
        return this;
    }

    public boolean isRaw() {
        return TYPE.RAW.equals(type);
    }

    /**
     * Unboxes the Boolean field, so valid must be set before this is called.
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    public VirtualDisk setValid(Boolean valid) {
        this.valid = valid;
        return this;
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
     * Condition always comes from the owning machine, so setting it on a disk is rejected with
     * FeatureNotSupportedException.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    public VirtualDisk setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public String getScsiId() {
        return scsiId;
    }

    public VirtualDisk setScsiId(String scsiId) {
        this.scsiId = scsiId;
        return this;
    }

    /**
     * Tenant marker set by cloneInstance; update never copies it, so refreshing a disk keeps its
     * tenant.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "SCSIId")
    private  String scsiId;

    public String getControllerName() {
        return controllerName;
    }

    public VirtualDisk setControllerName(String controllerName) {
        this.controllerName = controllerName;
        return this;
    }

    /**
     * Sets the identifier and the new tenant first, then update copies the remaining discovered
     * values. The id, datastore, owning machine and IO filter are left unset on the copy.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        VirtualDisk virtualDisk = new VirtualDisk()
                .setIdentifier(identifier)
                .setMasterTenantVid(masterTenantVid);
        virtualDisk.update(this);
        return virtualDisk;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    /**
     * Casts to VirtualDisk, so passing any other Identifiable throws ClassCastException. The disk
     * keeps its own id, identifier, tenant and relations.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((VirtualDisk) newItem);
        return this;
    }

    /**
     * A null controller name gives false. For example "IDE0" starts with IDE and gives true, while
     * "ide0" or "SCSI0" give false.
     */
    public Boolean isIde() {
        return getControllerName() != null && getControllerName().startsWith(IDE);
    }

    // True when one of the recognized IO filters is attached to the disk
    public Boolean hasIoFilter() {
        // hasLength treats both null and empty as no filter before the substring checks run.
        return (StringUtils.hasLength(getIoFilter()) && (getIoFilter().contains("nakfilter") || getIoFilter().contains("nbrfilter")));
    }

    /**
     * Needs both a recognized filter and a non-IDE controller; for example, a disk with a filter
     * gives true on "SCSI0" and false on "IDE0".
     */
    public Boolean isRtrSupported() {
        return hasIoFilter() && !isIde();
    }

    /**
     * The checks follow isRtrSupported in order, so a disk without a filter reports NO_IO_FILTER
     * even on an IDE controller. A supported disk gets an empty string.
     */
    public String getRtrUnsupportedReason() {
        String reason = "";
        if (!hasIoFilter()) {
            reason = RTR_UNSUPPORTED_DISK_REASON.NO_IO_FILTER.name();
        } else if (isIde()) {
            reason = RTR_UNSUPPORTED_DISK_REASON.IDE_TYPE.name();
        }

        return reason;
    }

    /**
     * Copies every discovered scalar from the source. It stamps updated with the current time
     * instead of copying it, so each refresh or clone moves the timestamp.
     */
    private void update(VirtualDisk virtualDisk) {
        setName(virtualDisk.getName())
                .setCapacityInKb(virtualDisk.getCapacityInKb())
                .setAllocatedInKb(virtualDisk.getAllocatedInKb())
                .setAllocatedWithSnapshotsInKb(virtualDisk.getAllocatedWithSnapshotsInKb())
                .setFileName(virtualDisk.getFileName())
                .setType(virtualDisk.getType())
                .setValid(virtualDisk.isValid())
                .setSupportedState(virtualDisk.getSupportedState())
                .setScsiId(virtualDisk.getScsiId())
                .setControllerName(virtualDisk.getControllerName())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }
}
