/*
 * Persists one object of a site-recovery failback action as a JPA/Hibernate entity: its source and
 * savepoint ids, where and how it should be placed on the target, re-IP and app-aware settings, an
 * opaque custom-state blob, and an ordered list of component mappings that this row owns. It
 * implements SourceObject, and the interface members that have no column here return null, false
 * or an empty array, and their setters ignore the argument. Most setters return this so calls can
 * be chained. The two add methods append new mappings to componentMappings, so that list must
 * already be non-null, either loaded by Hibernate or given through setComponentMappings.
 */
package com.company.product.services.job.management.core.model;

import java.util.Collection;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access makes Hibernate read and write the fields directly, so the getters that return
 * constants never affect what is stored. CacheConcurrencyStrategy.NONE keeps this entity out of
 * the second-level cache.
 */
@Entity
@Table(name = "SiteRecoveryFailbackActionDetailsObjects")
@Access(AccessType.FIELD)
@Cache(usage=CacheConcurrencyStrategy.NONE)
public class SiteRecoveryFailbackActionDetailsObject implements SourceObject {

    /**
     * The database's identity column assigns the value, so it stays null until the row is
     * inserted, and Hibernate inserts at persist time to obtain it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is not nullable, so position must be set before the first flush.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * insertable and updatable are false, so this field never writes
     * SiteRecoveryFailbackActionDetailsId; it only reflects what is stored. The class has no
     * setter for it. Lazy fetching loads the details on first access, which needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", insertable = false, updatable = false)
    private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

    /**
     * Required column: a null sourceVid fails the not-null constraint on flush.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SavepointVid", nullable = true)
    private String savepointVid;

    /**
     * Unlike the details association, this join column is writable, so setParentContainer changes
     * the stored ParentContainerId. Eager fetching loads the container together with this row.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ParentContainerId", nullable = true)
    private SiteRecoveryFailbackActionDetailsContainer parentContainer;

    @Basic
    @Column(name = "TargetVid", nullable = true)
    private String targetVid;

    @Basic
    @Column(name = "TargetName", nullable = true)
    private String targetName;

    /**
     * Unidirectional one-to-many: the foreign key lives in the mapping table and must be non-null.
     * Cascade ALL saves and deletes mappings together with this row, and orphanRemoval deletes a
     * mapping row once it leaves this list. Ordering by id ascending returns mappings in the order
     * they were inserted, because identity ids increase.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsObjectId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> componentMappings;

    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    /**
     * Boolean wrapper: null means the setting was never given, which is distinct from false.
     */
    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    @Basic
    @Column(name = "TargetLuVid", nullable = true)
    private String targetLuVid;

    @Basic
    @Column(name = "TargetVpcVid", nullable = true)
    private String targetVpcVid;

    @Basic
    @Column(name = "TargetKeyPairVid", nullable = true)
    private String targetKeyPairVid;

    @Basic
    @Column(name = "TargetInstanceAccessType", nullable = true)
    private String targetInstanceAccessType;

    @Basic(optional = true)
    @Column(name = "TargetStoragePath", nullable = true)
    private String targetStoragePath;

    @Basic(optional = true)
    @Column(name = "TargetStorageVid", nullable = true)
    private String targetStorageVid;

    @Basic(optional = true)
    @Column(name = "TargetVmFolderVid", nullable = true)
    private String targetVmFolderVid;

    @Basic(optional = true)
    @Column(name = "ReipEnabled", nullable = true)
    private Boolean reipEnabled;

    @Basic
    @Column(name = "ReipCredentialVid", nullable = true)
    private String reipCredentialVid;

    /**
     * Stored as a binary LOB of up to 1,000,000 bytes. The bytes are kept as given and not
     * interpreted here.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "CustomState", nullable = true, length=1000000)
    private byte[] customState;

    @Basic(optional = true)
    @Column(name = "IsolatedNetworkIdentifier", nullable = true)
    private String isolatedNetworkIdentifier;

    /**
     * The column is not nullable while the field is a Boolean wrapper, so a value must be set
     * before flush or the insert fails.
     */
    @Basic
    @Column(name = "AppAwareEnabled", nullable = false)
    private Boolean appAwareEnabled;

    /**
     * The column name is lower camel case, unlike the other columns, and must match the schema
     * exactly.
     */
    @Basic
    @Column(name = "credentialVid", nullable = true)
    private String credentialVid;

    public Long getId()                                                         { return id; }
    /**
     * Returns targetName, the same value as getTargetName, so the object's name is its target
     * name.
     */
    public String getName()                                                     { return targetName; }
    public SourceObject setId(final Long id)                                    { this.id = id; return this; }

    public SourceContainer getParentContainer()                                 { return parentContainer; }
    /**
     * The cast accepts null, but any SourceContainer other than
     * SiteRecoveryFailbackActionDetailsContainer throws ClassCastException.
     */
    public SourceObject setParentContainer(final SourceContainer sourceContainer) { this.parentContainer = (SiteRecoveryFailbackActionDetailsContainer)sourceContainer; return this; }
    public Integer getPosition()                                                { return position; }
    public SourceObject setPosition(final Integer position)                     { this.position = position; return this; }
    public String getSourceVid()                                                { return sourceVid; }
    public SourceObject setSourceVid(final String sourceVid)                    { this.sourceVid = sourceVid; return this; }
    public String getSavepointVid()                                             { return savepointVid; }
    public SourceObject  setSavepointVid(final String savepointVid)             { this.savepointVid = savepointVid; return this; }

    public String getCredentialVid()                                            { return credentialVid; }
    public SourceObject setCredentialVid(final String credentialVid)            { this.credentialVid = credentialVid; return this; }

    /**
     * The log truncation and file indexing credentials have no column here: the getters always
     * return null and the setters discard their input.
     */
    public String getExchangeLogTruncationCredentialVid()                       { return null; }
    public SourceObject setExchangeLogTruncationCredentialVid(final String exchangeLogTruncationCredentialVid)      { return this; }

    public String getSqlLogTruncationCredentialVid()                            { return null; }
    public SourceObject setSqlLogTruncationCredentialVid(final String sqlLogTruncationCredentialVid)                { return this; }

    public String getFileIndexingCredentialVid()                            { return null; }
    public SourceObject setFileIndexingCredentialVid(final String fileIndexingCredentialVid)                { return this; }

    public String getTargetVid()                                                { return targetVid; }
    public SiteRecoveryFailbackActionDetailsObject setTargetVid(final String targetVid)          { this.targetVid = targetVid; return this; }

    public String getTargetName()                                               { return targetName; }
    public SiteRecoveryFailbackActionDetailsObject setTargetName(final String targetName)        { this.targetName = targetName; return this; }

    public SiteRecoveryFailbackActionDetails getSiteRecoveryFailbackActionDetails() { return siteRecoveryFailbackActionDetails; }

    public List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> getComponentMappings() {
        return componentMappings;
    }
    /**
     * The cast is unchecked, so element types are not verified here; a wrong element type fails
     * only when an element is later read as the mapping type. The caller's list becomes the
     * entity's list, so later changes to it show up here too.
     */
    public SiteRecoveryFailbackActionDetailsObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        this.componentMappings = (List<SiteRecoveryFailbackActionDetailsObjectComponentMapping>) componentMappings;
        return this;
    }
    /**
     * Replaces the contents of the existing list instead of swapping the reference, so Hibernate
     * keeps tracking the same collection and deletes removed mappings as orphans.
     * this.componentMappings must be non-null.
     */
    public SiteRecoveryFailbackActionDetailsObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // When the argument is the current list itself, clear() would empty it and addAll would
        // then copy nothing, leaving zero mappings, so the method returns early instead.
        if (this.componentMappings == componentMappings) {
            return this;
        }
        this.componentMappings.clear();
        // The cast is unchecked, so elements of another ComponentMapping type are added without
        // error.
        this.componentMappings.addAll((Collection<? extends SiteRecoveryFailbackActionDetailsObjectComponentMapping>) componentMappings);
        return this;
    }
    public String getTargetInstanceType()                                       { return targetInstanceType; }
    public SiteRecoveryFailbackActionDetailsObject setTargetInstanceType(final String targetInstanceType)  { this.targetInstanceType = targetInstanceType; return this; }

    public Boolean getLaunchIntoEc2Classic()                                                        { return launchIntoEc2Classic; }
    public SiteRecoveryFailbackActionDetailsObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic)       { this.launchIntoEc2Classic = launchIntoEc2Classic; return this; }

    public String getTargetLuVid()                                              { return targetLuVid; }
    public SiteRecoveryFailbackActionDetailsObject setTargetLuVid(final String targetLuVid)     { this.targetLuVid = targetLuVid; return this; }

    /**
     * Target LU current id is not kept by this entity: it always reads null and the setter does
     * nothing.
     */
    public String getTargetLuCurrentVid()                                              { return null; }
    public SourceObject setTargetLuCurrentVid(final String targetLuCurrentVid)     { return this; }

    public String getTargetVpcVid()                                             { return targetVpcVid; }
    public SiteRecoveryFailbackActionDetailsObject setTargetVpcVid(final String targetVpcVid)   { this.targetVpcVid = targetVpcVid; return this; }

    public String getTargetKeyPairVid()                                             { return targetKeyPairVid; }
    public SiteRecoveryFailbackActionDetailsObject setTargetKeyPairVid(final String targetKeyPairVid)   { this.targetKeyPairVid = targetKeyPairVid; return this; }

    public String getTargetInstanceAccessType()                                             { return targetInstanceAccessType; }
    public SiteRecoveryFailbackActionDetailsObject setTargetInstanceAccessType(final String targetInstanceAccessType)   { this.targetInstanceAccessType = targetInstanceAccessType; return this; }

    public String getTargetStoragePath()                                        { return targetStoragePath; }
    public SiteRecoveryFailbackActionDetailsObject setTargetStoragePath(final String targetStoragePath)          { this.targetStoragePath = targetStoragePath; return this; }

    /**
     * The current storage, pool, name and VM-folder values from here on are not stored. Their
     * getters return null and their setters return this unchanged, while getTargetPoolVid is also
     * constant null.
     */
    public String getTargetStorageCurrentPath()                                 { return null; }
    public SourceObject setTargetStorageCurrentPath(final String targetStorageCurrentPath)          { return this; }

    public String getTargetStorageCurrentVid()                                  { return null; }
    public SourceObject setTargetStorageCurrentVid(final String targetStorageCurrentVid)          { return this; }

    public String getTargetPoolVid()                                            { return null; }
    public SourceObject setTargetPoolVid(final String targetPoolCurrentVid)                 { return this; }

    public String getTargetPoolCurrentVid()                                     { return null; }
    public SourceObject setTargetPoolCurrentVid(final String targetPoolCurrentVid)          { return this; }

    public String getTargetCurrentName()                                        { return null; }
    public SourceObject setTargetCurrentName(final String targetCurrentName)                { return this; }

    public String getTargetStorageVid()                                         { return targetStorageVid; }
    public SiteRecoveryFailbackActionDetailsObject setTargetStorageVid(final String targetStorageVid)           { this.targetStorageVid = targetStorageVid; return this; }

    public String getTargetVmFolderVid()                                        { return targetVmFolderVid; }
    /**
     * Unlike most setters here, this one returns SourceObject, so a chained call to a
     * class-specific setter needs a cast.
     */
    public SourceObject setTargetVmFolderVid(final String targetVmFolderVid)                    { this.targetVmFolderVid = targetVmFolderVid; return this; }

    public String getTargetVmFolderCurrentVid()                                 { return null; }
    public SourceObject setTargetVmFolderCurrentVid(final String targetVmFolderCurrentVid)      { return this; }

    public Boolean getReipEnabled()                                             { return reipEnabled; }
    public SiteRecoveryFailbackActionDetailsObject setReipEnabled(Boolean reipEnabled)          { this.reipEnabled = reipEnabled; return this; }

    public String getReipCredentialVid()                                        { return reipCredentialVid; }
    public SiteRecoveryFailbackActionDetailsObject setReipCredentialVid(final String reipCredentialVid) {
        this.reipCredentialVid = reipCredentialVid; return this;
    }

    public byte[] getCustomState()                                              { return customState; }
    public SiteRecoveryFailbackActionDetailsObject setCustomState(byte[] customState)           { this.customState = customState; return this; }
    /**
     * Returns a fresh zero-length array on each call, never null; the matching setter ignores its
     * input.
     */
    public byte[] getVerificationCustomState()                                                  { return new byte[0]; }
    public SourceObject setVerificationCustomState(byte[] verificationCustomState)              { return this; }
    /**
     * Flags are not kept: getFlags returns null, setFlags returns this unchanged, and setFlag does
     * nothing.
     */
    public Long getFlags()                                                      { return null; }
    /**
     * This object has no job link, so getJob is always null.
     */
    public Job getJob()                                                         { return null; }
    public SourceObject setFlags(final Long flags)                              { return this; }
    public void setFlag(final long flag, final boolean value)                   { }

    public Boolean getAppAwareEnabled()                                         { return appAwareEnabled; }
    public SourceObject setAppAwareEnabled(Boolean appAwareEnabled)             { this.appAwareEnabled = appAwareEnabled; return this; }

    public String getIsolatedNetworkIdentifier()                                         { return isolatedNetworkIdentifier; }
    public SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier)   { this.isolatedNetworkIdentifier = isolatedNetworkIdentifier; return this; }

    /**
     * No runtime info is kept, so this is always null.
     */
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo()                       { return null; }

    /**
     * Returns null rather than an empty list, so callers that iterate must check for null first.
     */
    public List<SourceObject> getChildren() { return null; }

    /**
     * Log truncation is always reported as disabled, and the setters do not change that.
     */
    public boolean getExchangeLogTruncationEnabled() { return false; }
    public SourceObject setExchangeLogTruncationEnabled(final boolean exchangeLogTruncationEnabled) { return this; }

    public boolean getSqlLogTruncationEnabled() { return false; }
    public SourceObject setSqlLogTruncationEnabled(final boolean sqlLogTruncationEnabled) { return this; }
    
    /**
     * The wrapper return type still never yields null here; the autoboxed false is always
     * returned.
     */
    public Boolean getFileIndexingEnabled() { return false; }
    public SourceObject setFileIndexingEnabled(final Boolean fileIndexingEnabled) { return this; }

    /**
     * No removal time is stored; the getter is always null.
     */
    public DateTime getRemoveBoDatetime() { return null; }
    public SourceObject setRemoveBoDatetime(final DateTime removeBoDatetime) { return this; }

    /**
     * Fills both the desired and the current fields of the new mapping from the same inputs. For
     * example, type and targetVid given as T and V set type, typeCurrent to T and targetVid,
     * targetCurrentVid to V, so the new mapping starts with no difference between them. Duplicate
     * sourceVids are not checked.
     */
    public void addNewComponentMapping(final String sourceVid,
                                       final ComponentMapping.MAPPING_TYPE type,
                                       final String targetVid,
                                       final String target,
                                       final String sourceIdentifier) {
        final SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();

        componentMapping.setSourceVid(sourceVid)
                .setType(type)
                .setTypeCurrent(type)
                .setTargetVid(targetVid)
                .setTargetCurrentVid(targetVid)
                .setTarget(target)
                .setTargetCurrent(target)
                .setSourceIdentifier(sourceIdentifier);

        // Appended to the end. Its id is assigned on insert, so the id ordering keeps it last
        // after reload. This throws if componentMappings is null.
        componentMappings.add(componentMapping);
    }

    /**
     * Copies type, target, source identifier, security groups, availability zone and primary IP
     * from the existing mapping under a new source id. Each current field takes the existing
     * mapping's desired value, not its current one. The type is copied as is and is not checked to
     * be a NIC type.
     */
    public void addNewNicComponentMappingFromExistingComponent(final String newSourceVid,
                                                               final ComponentMapping existingComponentMapping) {
        final SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();

        componentMapping.setSourceVid(newSourceVid)
                .setType(existingComponentMapping.getType())
                .setTypeCurrent(existingComponentMapping.getType())
                .setTargetVid(existingComponentMapping.getTargetVid())
                .setTargetCurrentVid(existingComponentMapping.getTargetVid())
                .setTarget(existingComponentMapping.getTarget())
                .setTargetCurrent(existingComponentMapping.getTarget())
                .setSourceIdentifier(existingComponentMapping.getSourceIdentifier())
                .setSecurityGroupVids(existingComponentMapping.getSecurityGroupVids())
                .setSecurityGroupCurrentVids(existingComponentMapping.getSecurityGroupVids())
                .setAvailabilityZoneVid(existingComponentMapping.getAvailabilityZoneVid())
                .setAvailabilityZoneCurrentVid(existingComponentMapping.getAvailabilityZoneVid())
                .setPrimaryIp(existingComponentMapping.getPrimaryIp())
                .setPrimaryIpCurrent(existingComponentMapping.getPrimaryIp());

        // The existing mapping is left in the list, so the object ends up with both mappings.
        componentMappings.add(componentMapping);
    }

    /**
     * Leaves out the details association, component mappings, custom state and savepoint id, so
     * calling it never reads the lazy details, the blob or the mapping list.
     */
    public String toString() {
        return "SiteRecoveryFailbackActionDetailsObject{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetVid='" + targetVid + '\'' +
                ", targetName='" + targetName + '\'' +
                ", targetLuVid='" + targetLuVid + '\'' +
                ", targetVpcVid='" + targetVpcVid + '\'' +
                ", targetInstanceType='" + targetInstanceType + '\'' +
                ", launchIntoEc2Classic=" + launchIntoEc2Classic +
                ", targetKeyPairVid='" + targetKeyPairVid + '\'' +
                ", targetInstanceAccessType='" + targetInstanceAccessType + '\'' +
                ", reipCredentialVid='" + reipCredentialVid + '\'' +
                '}';
    }
}
