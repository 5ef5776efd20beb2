/*
 * Meets SourceContainer with only three mapped fields: position, source VID and target path. The
 * other target getters return null, or an empty list for the target VIDs, and their setters ignore
 * the argument but still return this, so chained calls written for other container kinds run
 * without effect. getName reuses the source VID.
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
 * Source container of a site recovery failback action.
 * Its owner writes the foreign key. Target fields this action doesn't use aren't mapped: their
 * getters return null and their setters change nothing.
 */
@Entity
@Table(name = "SiteRecoveryFailbackActionDetailsContainers")
@Access(AccessType.FIELD)
public class SiteRecoveryFailbackActionDetailsContainer implements SourceContainer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not nullable, so a position must be set before saving.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Required; getName reads the same value.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Nullable, so a container may be saved without a target path.
     */
    @Basic
    @Column(name = "TargetPath", nullable = true)
    private String targetPath;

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

    public SiteRecoveryFailbackActionDetailsContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public List<String> getTargetVid() {
        // Collections.emptyList is immutable, so adding to the returned list throws
        // UnsupportedOperationException; setTargetVid keeps nothing either.
        return Collections.emptyList();
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetVid(List<String> targetVid) {
        // Drops the given list; a later getTargetVid still returns an empty list.
        return this;
    }

    @Override
    public String getTargetPath() {
        return targetPath;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        // Always null, whatever setTargetInstanceType was given.
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetInstanceType(String targetInstanceType) {
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        // Always null, not false, so callers that unbox it will fail.
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        // Always null; the same holds for every target getter below, whose setters store nothing.
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetStorageVid(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetVmFolderVid(String targetVmFolderVid) {
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetLuVid(String targetLuVid) {
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetVpcVid(String targetVpcVid) {
        return this;
    }

    @Override
    public String getTargetSubnetVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetSubnetVid(String targetSubnetVid) {
        return this;
    }

    @Override
    public String getTargetAvailabilityZoneVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid) {
        return this;
    }

    @Override
    public String getTargetSecurityGroupVids() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetSecurityGroupVids(String targetSecurityGroupVids) {
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetKeyPairVid(String targetKeyPairVid) {
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return null;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsContainer setTargetInstanceAccessType(String targetInstanceAccessType) {
        return this;
    }

    @Override
    public String toString() {
        // Lists only the mapped fields, since the others have no state.
        return "SiteRecoveryFailbackActionDetailsContainer{" +
            "id=" + id +
            ", position=" + position +
            ", sourceVid=" + sourceVid +
            ", targetPath=" + targetPath +
            '}';
    }
}
