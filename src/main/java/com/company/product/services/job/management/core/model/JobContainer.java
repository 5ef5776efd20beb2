/*
 * Persists one source entry of a job as a row of the JobSourceInfos table, exposed through the
 * SourceContainer interface. Each entry carries its position, a source id, an ordered list of
 * target ids kept in a separate collection table, and a few optional target settings. Only those
 * values are backed by columns. The remaining interface accessors keep nothing: their getters
 * return null and their setters return this unchanged. The owning job is reachable read-only
 * through a lazy many-to-one link, and every setter returns this so calls can be chained.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Hibernate keeps instances in its second-level cache with read-write concurrency. Field access
 * means the annotations on the fields, not on the getters, define the mapping.
 */
@Entity
@Table(name = "JobSourceInfos")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobContainer implements SourceContainer {

    /**
     * Equals the name of the job field below, so renaming that field requires changing this string
     * too.
     */
    public static final String JOB_FIELD = "job";

    /**
     * The database generates the key as an identity column on insert, so id stays null until the
     * entity is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Read-only link, because insertable and updatable are false: Hibernate never writes JobId
     * from this field, so the stored owner cannot be changed through it. The job is loaded lazily
     * on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", insertable = false, updatable = false)
    private Job job;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Target ids live in JobSourceLuToTargets, one row per element keyed by JobSourceLuId.
     * TargetVid_Order stores each element's index, so the list comes back in the order it was
     * saved.
     */
    @ElementCollection
    @CollectionTable(name = "JobSourceLuToTargets", joinColumns = @JoinColumn(name = "JobSourceLuId"))
    @Column(name = "TargetVid")
    @OrderColumn(name = "TargetVid_Order")
    private List<String> targetVid;

    @Basic
    @Column(name = "TargetPath", nullable = true)
    private String targetPath;

    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The source id doubles as the display name.
     */
    @Override
    public String getName() {
        return this.sourceVid;
    }

    public SourceContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SourceContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SourceContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    /**
     * Returns the field as is with no copy, so changing the returned list changes the mapped
     * collection.
     */
    @Override
    public List<String> getTargetVid() {
        return targetVid;
    }

    @Override
    public SourceContainer setTargetVid(List<String> targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    @Override
    public SourceContainer setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return launchIntoEc2Classic;
    }

    @Override
    public SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        this.launchIntoEc2Classic = launchIntoEc2Classic;
        return this;
    }

    @Override
    public String getTargetPath() {
        return targetPath;
    }

    @Override
    public SourceContainer setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    /**
     * No column backs this target setting or any of the following ones. From here on each getter
     * returns null, and each setter ignores its argument and returns this, so values passed to
     * them are not kept.
     */
    @Override
    public String getTargetStorageVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetStorageVid(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetVmFolderVid(String targetVmFolderVid) {
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetLuVid(String targetLuVid) {
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetVpcVid(String targetVpcVid) {
        return this;
    }

    @Override
    public String getTargetSubnetVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetSubnetVid(String targetSubnetVid) {
        return this;
    }

    @Override
    public String getTargetAvailabilityZoneVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid) {
        return this;
    }

    @Override
    public String getTargetSecurityGroupVids() {
        return null;
    }

    @Override
    public SourceContainer setTargetSecurityGroupVids(String targetSecurityGroupVids) {
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetKeyPairVid(String targetKeyPairVid) {
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return null;
    }

    @Override
    public SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType) {
        return this;
    }

    /**
     * Reading the result may trigger lazy loading, which needs an open persistence session.
     */
    public Job getJob() {
        return job;
    }

    /**
     * Leaves out job, so printing does not load the lazy association. A null target list prints as
     * null; otherwise the ids are joined by commas, so a list of a and b prints 'a,b'.
     */
    @Override
    public String toString() {
        return "JobContainer{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetVid='" + (targetVid == null ? null : String.join(",", targetVid)) + '\'' +
                ", targetPath='" + targetPath + '\'' +
                ", targetInstanceType='" + targetInstanceType + '\'' +
                ", launchIntoEc2Classic=" + launchIntoEc2Classic +
                '}';
    }
}
