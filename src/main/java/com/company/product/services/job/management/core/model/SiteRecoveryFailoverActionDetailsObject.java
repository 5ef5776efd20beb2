/*
 * Maps one object of a site recovery failover action to a database row as a JPA entity and exposes
 * it through the SourceObject interface. Persisted target settings, the owned list of component
 * mappings, the optional binary custom state and the selected realtime recovery point are held in
 * fields, and every setter returns the object itself so calls can be chained. Many SourceObject
 * members have no column here: their getters return null, false or an empty array, and their
 * setters ignore the argument and return this. Component mappings are created and replaced only
 * through the live list, which Hibernate tracks for cascading and orphan deletion.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access makes Hibernate read and write the annotated fields directly, bypassing these
 * getters and setters. Cache usage NONE keeps the entity out of the second-level cache, so each
 * load reads current database state.
 */
@Entity
@Table(name = "SiteRecoveryFailoverActionDetailsObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class SiteRecoveryFailoverActionDetailsObject implements SourceObject {
  /* Source object fields */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   * Declared not null, so a position must be set before the entity is flushed.
   */
  @Basic
  @Column(name = "Position", nullable = false)
  private Integer position;

  /**
   * Marked neither insertable nor updatable, so this association is read-only. The foreign key
   * column is written by another mapping, and calling setSiteRecoveryFailoverActionDetails changes
   * only the in-memory reference, never the stored column.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", insertable = false, updatable = false)
  private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;

  /**
   * Not null in the mapping, unlike every other string column of this entity.
   */
  @Basic
  @Column(name = "SourceVid", nullable = false)
  private String sourceVid;

  @Basic
  @Column(name = "SavepointVid", nullable = true)
  private String savepointVid;

  /**
   * Loaded eagerly with the object; setParentContainer narrows whatever SourceContainer it gets to
   * this concrete type.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "ParentContainerId", nullable = true)
  private SiteRecoveryFailoverActionDetailsContainer parentContainer;

  @Basic
  @Column(name = "TargetVid", nullable = true)
  private String targetVid;

  @Basic
  @Column(name = "TargetName", nullable = true)
  private String targetName;

  /**
   * The list owns its mappings. Cascade ALL persists and deletes them with this object,
   * orphanRemoval deletes any mapping dropped from the list, and the not-null join column on the
   * mapping table is filled from this object's id. On load the elements come back ordered by
   * ascending id, which is their insertion order.
   */
  @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "SiteRecoveryFailoverActionDetailsObjectId", nullable = false)
  @OrderBy(clause = "id ASC")
  private List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> componentMappings;

  @Basic
  @Column(name = "TargetInstanceType", nullable = true)
  private String targetInstanceType;

  /**
   * Boxed Boolean, so null, meaning unset, is distinct from false; the same holds for reipEnabled.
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

  @Basic
  @Column(name = "ReipEnabled", nullable = true)
  private Boolean reipEnabled;

  @Basic
  @Column(name = "ReipCredentialVid", nullable = true)
  private String reipCredentialVid;

  @Basic
  @Column(name = "IsolatedNetworkIdentifier", nullable = true)
  private String isolatedNetworkIdentifier;

  /**
   * Stored as a binary LOB of up to 1,000,000 bytes and marked for lazy fetch, so the bytes need
   * not be read until getCustomState is called.
   */
  @Lob
  @Basic(fetch = FetchType.LAZY)
  @Type(type = "binary")
  @Column(name = "CustomState", nullable = true, length = 1000000)
  private byte[] customState;

  /**
   * Cascade ALL means saving or deleting this object also saves or deletes the referenced recovery
   * point.
   */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
  @JoinColumn(name = "SelectedRealtimeRecoveryPointId", nullable = true)
  private RealtimeRecoveryPoint selectedRealtimeRecoveryPoint;

  @Override
  public RealtimeRecoveryPoint getSelectedRealtimeRecoveryPoint() {
    return selectedRealtimeRecoveryPoint;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setSelectedRealtimeRecoveryPoint(RealtimeRecoveryPoint selectedRealtimeRecoveryPoint) {
    this.selectedRealtimeRecoveryPoint = selectedRealtimeRecoveryPoint;
    return this;
  }

  @Override
  public Long getId() {
    return id;
  }

  /**
   * Returns the target name, so getName and getTargetName always give the same value.
   */
  @Override
  public String getName() {
    return targetName;
  }

  /**
   * Not declared by the interface and returns the interface type. The id is normally generated by
   * the database identity column, so setting it by hand suits only detached or test objects.
   */
  public SourceObject setId(Long id) {
    this.id = id;
    return this;
  }

  @Override
  public SourceContainer getParentContainer() {
    return parentContainer;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setParentContainer(SourceContainer sourceContainer) {
    // The cast throws ClassCastException for any other SourceContainer implementation; null passes
    // through and clears the parent.
    parentContainer = (SiteRecoveryFailoverActionDetailsContainer) sourceContainer;
    return this;
  }

  @Override
  public Integer getPosition() {
    return position;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setPosition(Integer position) {
    this.position = position;
    return this;
  }

  @Override
  public String getSourceVid() {
    return sourceVid;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setSourceVid(String sourceVid) {
    this.sourceVid = sourceVid;
    return this;
  }

  @Override
  public String getSavepointVid() {
    return savepointVid;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setSavepointVid(String savepointVid) {
    this.savepointVid = savepointVid;
    return this;
  }

  /**
   * Credential columns do not exist for this entity: the four credential getters return null and
   * their setters discard the value.
   */
  @Override
  public String getCredentialVid() {
    return null;
  }

  @Override
  public SourceObject setCredentialVid(String credentialVid) {
    return this;
  }

  @Override
  public String getExchangeLogTruncationCredentialVid() {
    return null;
  }

  @Override
  public SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid) {
    return this;
  }

  @Override
  public String getSqlLogTruncationCredentialVid() {
    return null;
  }

  @Override
  public SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid) {
    return this;
  }

  @Override
  public String getFileIndexingCredentialVid() {
    return null;
  }

  @Override
  public SourceObject setFileIndexingCredentialVid(String fileIndexingCredentialVid) {
    return this;
  }

  @Override
  public String getTargetVid() {
    return targetVid;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setTargetVid(String targetVid) {
    this.targetVid = targetVid;
    return this;
  }

  @Override
  public String getTargetName() {
    return targetName;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setTargetName(String targetName) {
    this.targetName = targetName;
    return this;
  }

  /**
   * Reads the read-only association; it is null for a new object until Hibernate loads it from the
   * stored foreign key.
   */
  public SiteRecoveryFailoverActionDetails getSiteRecoveryFailoverActionDetails() {
    return siteRecoveryFailoverActionDetails;
  }

  public SiteRecoveryFailoverActionDetailsObject setSiteRecoveryFailoverActionDetails(SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails) {
    this.siteRecoveryFailoverActionDetails = siteRecoveryFailoverActionDetails;
    return this;
  }

  @Override
  public List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> getComponentMappings() {
    return componentMappings;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
    // The unchecked cast does no element checks, so a list of another ComponentMapping type fails
    // only later, when an element is read as the concrete mapping type. The caller's list is
    // stored by reference.
    this.componentMappings = (List<SiteRecoveryFailoverActionDetailsObjectComponentMapping>) componentMappings;
    return this;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
    // Identity guard: with the same list, clear would empty it and addAll would then copy nothing,
    // dropping every mapping.
    if (this.componentMappings == componentMappings) {
      return this;
    }
    // Mutating the existing collection instead of replacing it keeps Hibernate's tracked list, so
    // removed elements are deleted as orphans and new ones are cascaded. Both lists must be
    // non-null; a null argument makes addAll throw after clear has already emptied the list.
    this.componentMappings.clear();
    this.componentMappings.addAll((Collection<? extends SiteRecoveryFailoverActionDetailsObjectComponentMapping>) componentMappings);
    return this;
  }

  @Override
  public String getTargetInstanceType() {
    return targetInstanceType;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setTargetInstanceType(String targetInstanceType) {
    this.targetInstanceType = targetInstanceType;
    return this;
  }

  @Override
  public Boolean getLaunchIntoEc2Classic() {
    return launchIntoEc2Classic;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
    this.launchIntoEc2Classic = launchIntoEc2Classic;
    return this;
  }

  @Override
  public String getTargetLuVid() {
    return targetLuVid;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setTargetLuVid(String targetLuVid) {
    this.targetLuVid = targetLuVid;
    return this;
  }

  /**
   * No column backs the current logical unit id, so the getter returns null and the setter ignores
   * its value.
   */
  @Override
  public String getTargetLuCurrentVid() {
    return null;
  }

  @Override
  public SourceObject setTargetLuCurrentVid(String targetLuCurrentVid) {
    return this;
  }
  @Override
  public String getTargetVpcVid() {
    return targetVpcVid;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setTargetVpcVid(String targetVpcVid) {
    this.targetVpcVid = targetVpcVid;
    return this;
  }

  @Override
  public String getTargetKeyPairVid() {
    return targetKeyPairVid;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setTargetKeyPairVid(String targetKeyPairVid) {
    this.targetKeyPairVid = targetKeyPairVid;
    return this;
  }

  @Override
  public String getTargetInstanceAccessType() {
    return targetInstanceAccessType;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setTargetInstanceAccessType(String targetInstanceAccessType) {
    this.targetInstanceAccessType = targetInstanceAccessType;
    return this;
  }

  @Override
  public Boolean getReipEnabled() {
    return reipEnabled;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setReipEnabled(Boolean reipEnabled) {
    this.reipEnabled = reipEnabled;
    return this;
  }

  @Override
  public String getReipCredentialVid() {
    return reipCredentialVid;
  }

  @Override
  public SiteRecoveryFailoverActionDetailsObject setReipCredentialVid(String reipCredentialVid) {
    this.reipCredentialVid = reipCredentialVid;
    return this;
  }

  @Override
  public byte[] getCustomState() {
    return customState;
  }
  @Override
  public SiteRecoveryFailoverActionDetailsObject setCustomState(byte[] customState) {
    this.customState = customState;
    return this;
  }

  /**
   * Returns a fresh empty array on each call rather than null, so callers can read its length
   * without a null check.
   */
  @Override
  public byte[] getVerificationCustomState() {
    return new byte[0];
  }

  @Override
  public SourceObject setVerificationCustomState(byte[] verificationCustomState) {
    return this;
  }

  /**
   * Flags are not stored: getFlags returns null, and neither setFlags nor setFlag changes
   * anything.
   */
  @Override
  public Long getFlags() {
    return null;
  }

  @Override
  public SourceObject setFlags(Long flags) {
    return this;
  }

  @Override
  public void setFlag(long flag, boolean value) {

  }

  /**
   * Application-aware processing has no column here, so the getter yields null and the setter is a
   * no-op.
   */
  @Override
  public Boolean getAppAwareEnabled() {
    return null;
  }

  @Override
  public SourceObject setAppAwareEnabled(Boolean appAwareEnabled) {
    return this;
  }

  /**
   * All storage, folder and pool target members from here to setTargetPoolCurrentVid are stubs:
   * getters return null and setters return this unchanged.
   */
  @Override
  public String getTargetStorageVid() {
    return null;
  }

  @Override
  public SourceObject setTargetStorageVid(String targetStorageVid) {
    return this;
  }

  @Override
  public String getTargetVmFolderVid() {
    return null;
  }

  @Override
  public SourceObject setTargetVmFolderVid(String targetVmFolderVid) {
    return this;
  }

  @Override
  public String getTargetVmFolderCurrentVid() {
    return null;
  }

  @Override
  public SourceObject setTargetVmFolderCurrentVid(String targetVmFolderCurrentVid) {
    return this;
  }

  @Override
  public String getTargetStoragePath() {
    return null;
  }

  @Override
  public SourceObject setTargetStoragePath(String targetStoragePath) {
    return this;
  }

  @Override
  public String getTargetStorageCurrentPath() {
    return null;
  }

  @Override
  public SourceObject setTargetStorageCurrentPath(String targetStorageCurrentPath) {
    return this;
  }

  @Override
  public String getTargetStorageCurrentVid() {
    return null;
  }

  @Override
  public SourceObject setTargetStorageCurrentVid(String targetStorageCurrentVid) {
    return this;
  }

  @Override
  public String getTargetPoolVid() {
    return null;
  }

  @Override
  public SourceObject setTargetPoolVid(String targetPoolCurrentVid) {
    return this;
  }

  @Override
  public String getTargetPoolCurrentVid() {
    return null;
  }

  @Override
  public SourceObject setTargetPoolCurrentVid(String targetPoolCurrentVid) {
    return this;
  }

  @Override
  public String getTargetCurrentName() {
    return null;
  }

  /**
   * No job link exists on this entity, so any caller must handle null.
   */
  @Override
  public Job getJob() {
    return null;
  }

  @Override
  public SourceObject setTargetCurrentName(String targetCurrentName) {
    return this;
  }

  /**
   * One of the few non-target string fields that is actually persisted, in a nullable column.
   */
  @Override
  public String getIsolatedNetworkIdentifier() {
    return isolatedNetworkIdentifier;
  }

  @Override
  public SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
    this.isolatedNetworkIdentifier = isolatedNetworkIdentifier;
    return this;
  }

  @Override
  public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
    return null;
  }

  /**
   * Returns null rather than an empty list, so callers iterating the children must check for null
   * first.
   */
  @Override
  public List<SourceObject> getChildren() {
    return null;
  }

  /**
   * Primitive booleans cannot be null, so both log truncation getters report false.
   */
  @Override
  public boolean getExchangeLogTruncationEnabled() {
    return false;
  }

  @Override
  public SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
    return this;
  }

  @Override
  public boolean getSqlLogTruncationEnabled() {
    return false;
  }

  @Override
  public SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
    return this;
  }

  @Override
  public Boolean getFileIndexingEnabled() {
    return null;
  }

  @Override
  public SourceObject setFileIndexingEnabled(Boolean fileIndexingEnabled) {
    return this;
  }

  @Override
  public DateTime getRemoveBoDatetime() {
    return null;
  }

  @Override
  public SourceObject setRemoveBoDatetime(DateTime removeBoDatetime) {
    return this;
  }

  /**
   * Seeds each current field with the same value as its requested field, so a new mapping starts
   * with type equal to typeCurrent and target equal to targetCurrent. The mapping is appended to
   * the owned list and saved through the cascade on the next flush; componentMappings must already
   * be non-null.
   */
  @Override
  public void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE type, String targetVid, String target, String sourceIdentifier) {
    SiteRecoveryFailoverActionDetailsObjectComponentMapping mapping = new SiteRecoveryFailoverActionDetailsObjectComponentMapping();
    mapping.setSourceVid(sourceVid).
        setType(type).setTypeCurrent(type).
        setTargetVid(targetVid).setTargetCurrentVid(targetVid).
        setTarget(target).setTargetCurrent(target).
        setSourceIdentifier(sourceIdentifier);
    componentMappings.add(mapping);
  }

  /**
   * Clones an existing mapping under a new source vid. Every current field is copied from the
   * existing mapping's requested value, not from its current value, so a clone of a mapping whose
   * target is T and targetCurrent is U gets both set to T.
   */
  @Override
  public void addNewNicComponentMappingFromExistingComponent(String newSourceVid, ComponentMapping existingCm) {
    SiteRecoveryFailoverActionDetailsObjectComponentMapping mapping = new SiteRecoveryFailoverActionDetailsObjectComponentMapping();
    mapping.setSourceVid(newSourceVid).
        setType(existingCm.getType()).setTypeCurrent(existingCm.getType()).
        setTargetVid(existingCm.getTargetVid()).setTargetCurrentVid(existingCm.getTargetVid()).
        setTarget(existingCm.getTarget()).setTargetCurrent(existingCm.getTarget()).
        setSourceIdentifier(existingCm.getSourceIdentifier()).
        setSecurityGroupVids(existingCm.getSecurityGroupVids()).setSecurityGroupCurrentVids(existingCm.getSecurityGroupVids()).
        setAvailabilityZoneVid(existingCm.getAvailabilityZoneVid()).setAvailabilityZoneCurrentVid(existingCm.getAvailabilityZoneVid()).
        setPrimaryIp(existingCm.getPrimaryIp()).setPrimaryIpCurrent(existingCm.getPrimaryIp());
    componentMappings.add(mapping);
  }

  /**
   * Prints only scalar fields. It leaves out customState, the component mappings and both lazy
   * associations, so logging the object neither loads them nor dumps large byte arrays.
   */
  @Override
  public String toString() {
    return "SiteRecoveryFailoverActionDetailsObject{" +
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
