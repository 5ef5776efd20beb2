/*
 * Keeps, for one component, pairs of desired and current target values: edits change the desired
 * side, applyEditChanges copies it onto the current side, and hasEditChanges compares the same six
 * pairs to tell whether an edit is still pending. The source VID and identifier name the
 * component, and setSourceComponent fills the identifier from a disk or NIC object. Security group
 * VIDs are kept as one string column per side and read as lists through the two list getters. As a
 * mapped superclass it has no table of its own: every subclass entity repeats these columns in its
 * own table.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ObjectUtils;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * How one component of a source object (a disk, a NIC, a volume) maps to the target: the desired
 * target values, and their current counterparts that a run has applied. The entities of the job
 * objects, their children and the site recovery action objects each keep their own table of
 * these. Setters return this so calls can be chained.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class ComponentMapping {

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum MAPPING_TYPE {
        NORMAL,
        SKIP
    }

    public enum DISK_CONTROLLER_TYPE {
        KEEP_SOURCE_CONFIGURATION,
        IDE,
        SATA,
        NVME,
        SCSI_BUSLOGIC_PARALLEL,
        SCSI_LSI_LOGIC_PARALLEL,
        SCSI_LSI_LOGIC_SAS,
        SCSI_VMWARE_PARAVIRTUAL
    }

    /**
     * IDENTITY generation lets the database assign the id on insert, so it stays null on a mapping
     * that has not been saved yet.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "Id")
    private Long id;
    /**
     * Must be set before the entity is saved, since the column is not nullable.
     */
    @Basic @Column(name = "SourceVid", nullable = false)
    private String sourceVid;
    @Basic @Column(name = "SourceIdentifier", nullable = true)
    private String sourceIdentifier;
    /**
     * Not nullable in the table, so a mapping needs a type before it is saved, even though the
     * in-memory default is null.
     */
    @Basic @Column(name = "Type", nullable = false)
    private MAPPING_TYPE type;
    /**
     * Null until applyEditChanges has run once; with type set, hasEditChanges therefore reports a
     * pending change on a fresh mapping.
     */
    @Basic @Column(name = "TypeCurrent", nullable = true)
    private MAPPING_TYPE typeCurrent;
    @Basic @Column(name = "TargetVid", nullable = true)
    private String targetVid;
    @Basic @Column(name = "TargetCurrentVid", nullable = true)
    private String targetCurrentVid;
    @Basic @Column(name = "Target", nullable = true)
    private String target;
    @Basic @Column(name = "TargetCurrent", nullable = true)
    private String targetCurrent;
    /**
     * Like diskControllerType, sourceVid and sourceIdentifier, this has no current counterpart:
     * applyEditChanges never copies it and hasEditChanges never looks at it.
     */
    @Basic @Column(name = "TargetNetworkVid", nullable = true)
    private String targetNetworkVid;
    @Basic @Column(name = "DiskControllerType", nullable = true)
    private DISK_CONTROLLER_TYPE diskControllerType;
    /**
     * Comma-separated VIDs, as CommonUtils.getItemString writes them.
     */
    @Basic @Column(name = "SecurityGroupVids", nullable = true, length = 4000)
    private String securityGroupVids;
    @Basic @Column(name = "SecurityGroupCurrentVids", nullable = true, length = 4000)
    private String securityGroupCurrentVids;
    @Basic @Column(name = "AvailabilityZoneVid", nullable = true)
    private String availabilityZoneVid;
    @Basic @Column(name = "AvailabilityZoneCurrentVid", nullable = true)
    private String availabilityZoneCurrentVid;
    @Basic @Column(name = "PrimaryIp", nullable = true)
    private String primaryIp;
    @Basic @Column(name = "PrimaryIpCurrent", nullable = true)
    private String primaryIpCurrent;

    /**
     * A null type counts as not skipped.
     */
    public static boolean isSkipped(MAPPING_TYPE type) {
        return MAPPING_TYPE.SKIP == type;
    }

    public boolean isSkipped() {
        return isSkipped(type);
    }

    /**
     * A null type returns false here and also false from isSkipped, so an unset mapping counts as
     * neither normal nor skipped.
     */
    public boolean isNormal() {
        return MAPPING_TYPE.NORMAL == type;
    }

    /**
     * Copies each desired target value into its current counterpart.
     */
    public void applyEditChanges() {
        // Copies exactly the six pairs that hasEditChanges compares; a new desired/current pair
        // has to be added to both methods, or edits to it would be neither applied nor detected.
        setTypeCurrent(getType());
        setTargetCurrentVid(getTargetVid());
        setTargetCurrent(getTarget());
        setSecurityGroupCurrentVids(getSecurityGroupVids());
        setAvailabilityZoneCurrentVid(getAvailabilityZoneVid());
        setPrimaryIpCurrent(getPrimaryIp());
    }

    /**
     * True when any desired target value differs from its current counterpart.
     */
    public boolean hasEditChanges() {
        return !ObjectUtils.safeEquals(getType(), getTypeCurrent())
            || !ObjectUtils.safeEquals(getTargetVid(), getTargetCurrentVid())
            || !ObjectUtils.safeEquals(getTarget(), getTargetCurrent())
            || !ObjectUtils.safeEquals(getSecurityGroupVids(), getSecurityGroupCurrentVids())
            || !ObjectUtils.safeEquals(getAvailabilityZoneVid(), getAvailabilityZoneCurrentVid())
            || !ObjectUtils.safeEquals(getPrimaryIp(), getPrimaryIpCurrent());
    }

    /**
     * Takes the source identifier from the inventory component the mapping stands for: the disk
     * identifier of a disk, the NIC identifier of a NIC. A missing component, one of another kind
     * or one without an identifier leaves the stored identifier as it is.
     */
    public ComponentMapping setSourceComponent(Object sourceComponent) {
        String identifier = null;
        if (sourceComponent instanceof VmVirtualDisk) {
            identifier = ((VmVirtualDisk) sourceComponent).getDiskIdentifier();
        } else if (sourceComponent instanceof VmVirtualNic) {
            identifier = ((VmVirtualNic) sourceComponent).getNicIdentifier();
        }
        // Only a found identifier overwrites the stored one; passing null or an object of another
        // type keeps the old value, and clearing it takes setSourceIdentifier(null).
        if (identifier != null) {
            this.sourceIdentifier = identifier;
        }
        return this;
    }

    public List<String> getSecurityGroupVidList() {
        // Parses the stored string with CommonUtils.getItemList each time it is called, so
        // changing the returned list does not change the field; to change the VIDs, set the string
        // again.
        return CommonUtils.getItemList(securityGroupVids);
    }

    public List<String> getSecurityGroupCurrentVidList() {
        return CommonUtils.getItemList(securityGroupCurrentVids);
    }

    public Long getId() {
        return id;
    }

    public ComponentMapping setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public ComponentMapping setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public String getSourceIdentifier() {
        return sourceIdentifier;
    }

    public ComponentMapping setSourceIdentifier(String sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
        return this;
    }

    public MAPPING_TYPE getType() {
        return type;
    }

    public ComponentMapping setType(MAPPING_TYPE type) {
        this.type = type;
        return this;
    }

    public MAPPING_TYPE getTypeCurrent() {
        return typeCurrent;
    }

    public ComponentMapping setTypeCurrent(MAPPING_TYPE typeCurrent) {
        this.typeCurrent = typeCurrent;
        return this;
    }

    public String getTargetVid() {
        return targetVid;
    }

    public ComponentMapping setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    public String getTargetCurrentVid() {
        return targetCurrentVid;
    }

    public ComponentMapping setTargetCurrentVid(String targetCurrentVid) {
        this.targetCurrentVid = targetCurrentVid;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public ComponentMapping setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getTargetCurrent() {
        return targetCurrent;
    }

    public ComponentMapping setTargetCurrent(String targetCurrent) {
        this.targetCurrent = targetCurrent;
        return this;
    }

    public String getTargetNetworkVid() {
        return targetNetworkVid;
    }

    public ComponentMapping setTargetNetworkVid(String targetNetworkVid) {
        this.targetNetworkVid = targetNetworkVid;
        return this;
    }

    public DISK_CONTROLLER_TYPE getDiskControllerType() {
        return diskControllerType;
    }

    public ComponentMapping setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType) {
        this.diskControllerType = diskControllerType;
        return this;
    }

    public String getSecurityGroupVids() {
        return securityGroupVids;
    }

    public ComponentMapping setSecurityGroupVids(String securityGroupVids) {
        this.securityGroupVids = securityGroupVids;
        return this;
    }

    public String getSecurityGroupCurrentVids() {
        return securityGroupCurrentVids;
    }

    public ComponentMapping setSecurityGroupCurrentVids(String securityGroupCurrentVids) {
        this.securityGroupCurrentVids = securityGroupCurrentVids;
        return this;
    }

    public String getAvailabilityZoneVid() {
        return availabilityZoneVid;
    }

    public ComponentMapping setAvailabilityZoneVid(String availabilityZoneVid) {
        this.availabilityZoneVid = availabilityZoneVid;
        return this;
    }

    public String getAvailabilityZoneCurrentVid() {
        return availabilityZoneCurrentVid;
    }

    public ComponentMapping setAvailabilityZoneCurrentVid(String availabilityZoneCurrentVid) {
        this.availabilityZoneCurrentVid = availabilityZoneCurrentVid;
        return this;
    }

    public String getPrimaryIp() {
        return primaryIp;
    }

    public ComponentMapping setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
        return this;
    }

    public String getPrimaryIpCurrent() {
        return primaryIpCurrent;
    }

    public ComponentMapping setPrimaryIpCurrent(String primaryIpCurrent) {
        this.primaryIpCurrent = primaryIpCurrent;
        return this;
    }

    @Override
    public String toString() {
        // Lists only the identity, type and target fields; the network, controller, security
        // group, availability zone and IP fields are left out of the text.
        return getClass().getSimpleName() + "{id=" + id + ", sourceVid=" + sourceVid + ", sourceIdentifier=" + sourceIdentifier
            + ", type=" + type + ", typeCurrent=" + typeCurrent + ", targetVid=" + targetVid + ", targetCurrentVid=" + targetCurrentVid
            + ", target=" + target + ", targetCurrent=" + targetCurrent + '}';
    }
}
