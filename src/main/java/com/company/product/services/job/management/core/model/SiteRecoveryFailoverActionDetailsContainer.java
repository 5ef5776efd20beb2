/*
 * Holds one container row of a failover action: its position, its source VID and the target
 * settings the failover uses, all optional except position and sourceVid. It fulfils
 * SourceContainer with hand-written accessors rather than Lombok. Mapped fields get plain getters
 * and setters, while setters for fields with no column return this unchanged, so chains written
 * against the interface still compile and run. Every setter returns this typed as this class,
 * which narrows the interface's return type. The row is saved and deleted through the owning
 * details.
 */
package com.company.product.services.job.management.core.model;

import java.util.Collections;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Source container of a site recovery failover action, with the targets of its objects.
 * Its owner writes the foreign key. Target fields this action doesn't use aren't mapped: their
 * getters return null and their setters change nothing.
 */
@Entity
@Table(name = "SiteRecoveryFailoverActionDetailsContainers")
@Access(AccessType.FIELD)
public class SiteRecoveryFailoverActionDetailsContainer implements SourceContainer {

    /**
     * Database-assigned on insert; null for a container that has not been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not-null column, so set it before the owning details are saved; loading does not sort by it.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Not-null column, so a container saved without a source VID fails at insert.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Nullable, like every target column below it, so unset targets load back as null.
     */
    @Basic
    @Column(name = "TargetPath", nullable = true)
    private String targetPath;

    /**
     * A wrapper Boolean, so it has three states; unboxing a null value into a boolean throws
     * NullPointerException.
     */
    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    /**
     * Nullable; like the VID fields below it, it is stored exactly as set, with no check against
     * known values.
     */
    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    @Basic
    @Column(name = "TargetLuVid", nullable = true)
    private String targetLuVid;

    @Basic
    @Column(name = "TargetVpcVid", nullable = true)
    private String targetVpcVid;

    @Basic
    @Column(name = "TargetSubnetVid", nullable = true)
    private String targetSubnetVid;

    @Basic
    @Column(name = "TargetAvailabilityZoneVid", nullable = true)
    private String targetAvailabilityZoneVid;

    /**
     * One string column, not a collection, despite the plural name.
     */
    @Basic
    @Column(name = "TargetSecurityGroupVids", nullable = true)
    private String targetSecurityGroupVids;

    @Basic
    @Column(name = "TargetKeyPairVid", nullable = true)
    private String targetKeyPairVid;

    @Basic
    @Column(name = "TargetInstanceAccessType", nullable = true)
    private String targetInstanceAccessType;

    /**
     * Null until the row is inserted, so two unsaved containers cannot be told apart by id.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * The source VID doubles as the display name.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    /**
     * Not declared by SourceContainer; on insert the database assigns the id.
     */
    public SiteRecoveryFailoverActionDetailsContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    /**
     * Returns a shared immutable empty list rather than null, so callers can iterate without a
     * check, but adding to it throws UnsupportedOperationException.
     */
    @Override
    public List<String> getTargetVid() {
        return Collections.emptyList();
    }

    /**
     * The argument is discarded: after setTargetVid(List.of("a")), getTargetVid() still returns an
     * empty list.
     */
    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetVid(List<String> targetVid) {
        return this;
    }

    @Override
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Plain assignment with no validation: an empty or null path is stored as given.
     */
    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return launchIntoEc2Classic;
    }

    /**
     * Null is accepted and stored, so the column reads back null rather than false.
     */
    @Override
    public SiteRecoveryFailoverActionDetailsContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        this.launchIntoEc2Classic = launchIntoEc2Classic;
        return this;
    }

    /**
     * Storage and VM folder targets have no column here, so this always returns null, whatever was
     * passed to the setter.
     */
    @Override
    public String getTargetStorageVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetStorageVid(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetVmFolderVid(String targetVmFolderVid) {
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return targetLuVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetLuVid(String targetLuVid) {
        this.targetLuVid = targetLuVid;
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return targetVpcVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetVpcVid(String targetVpcVid) {
        this.targetVpcVid = targetVpcVid;
        return this;
    }

    @Override
    public String getTargetSubnetVid() {
        return targetSubnetVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetSubnetVid(String targetSubnetVid) {
        this.targetSubnetVid = targetSubnetVid;
        return this;
    }

    @Override
    public String getTargetAvailabilityZoneVid() {
        return targetAvailabilityZoneVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid) {
        this.targetAvailabilityZoneVid = targetAvailabilityZoneVid;
        return this;
    }

    @Override
    public String getTargetSecurityGroupVids() {
        return targetSecurityGroupVids;
    }

    /**
     * The whole string is stored in one column as given; the mapping does not split or join it.
     */
    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetSecurityGroupVids(String targetSecurityGroupVids) {
        this.targetSecurityGroupVids = targetSecurityGroupVids;
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return targetKeyPairVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetKeyPairVid(String targetKeyPairVid) {
        this.targetKeyPairVid = targetKeyPairVid;
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return targetInstanceAccessType;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsContainer setTargetInstanceAccessType(String targetInstanceAccessType) {
        this.targetInstanceAccessType = targetInstanceAccessType;
        return this;
    }

    /**
     * Lists the mapped fields only; the unmapped targets, which are always null or empty, are left
     * out.
     */
    @Override
    public String toString() {
        return "SiteRecoveryFailoverActionDetailsContainer{" +
            "id=" + id +
            ", position=" + position +
            ", sourceVid=" + sourceVid +
            ", targetPath=" + targetPath +
            ", launchIntoEc2Classic=" + launchIntoEc2Classic +
            ", targetInstanceType=" + targetInstanceType +
            ", targetLuVid=" + targetLuVid +
            ", targetVpcVid=" + targetVpcVid +
            ", targetSubnetVid=" + targetSubnetVid +
            ", targetAvailabilityZoneVid=" + targetAvailabilityZoneVid +
            ", targetSecurityGroupVids=" + targetSecurityGroupVids +
            ", targetKeyPairVid=" + targetKeyPairVid +
            ", targetInstanceAccessType=" + targetInstanceAccessType +
            '}';
    }
}
