/*
 * Maps one row of table SiteRecoveryStartStopVmActionDetailsObjects as a JPA entity that satisfies
 * the wide SourceObject contract but stores only an id, a position, a source VID and two
 * many-to-one links. Those five fields are the only state. Every other SourceObject getter returns
 * null, false or an empty array, and its setter ignores the argument and returns this, so fluent
 * call chains written against the interface still work. The parent container is loaded with the
 * row, while the action-details link loads only on first access. Instances may be held in
 * Hibernate's second-level cache with read-write concurrency.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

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
import org.joda.time.DateTime;

@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetailsObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryStartStopVmActionDetailsObject
        implements SourceObject {

    /**
     * Filled by the database identity column on insert, so it stays null until the entity is
     * flushed; setId can still overwrite it by hand.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Mapped NOT NULL, so the position must be set before the entity is persisted.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Also NOT NULL; this is the value getSourceVid returns and the one toString prints.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Eager fetch loads the container whenever this row is loaded; the nullable join column lets
     * an object exist with no parent.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ParentContainerId", nullable = true)
    private SiteRecoveryStartStopVmActionDetailsContainer parentContainer;

    /**
     * Because the join column is neither insertable nor updatable, Hibernate never writes it from
     * this field; setting the reference changes only the in-memory link, not the stored column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", insertable = false, updatable = false)
    private SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // No name is mapped, so every instance reports a null name.
        return null;
    }

    public SourceObject setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public SourceContainer getParentContainer() {
        return parentContainer;
    }

    @Override
    public SourceObject setParentContainer(SourceContainer sourceContainer) {
        // The downcast means only a SiteRecoveryStartStopVmActionDetailsContainer or null may be
        // passed; any other SourceContainer type throws ClassCastException.
        this.parentContainer = (SiteRecoveryStartStopVmActionDetailsContainer) sourceContainer;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SourceObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SourceObject setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    /**
     * This and the other getters with no backing field return null, and each matching setter drops
     * its argument and returns this. Values set through the interface are therefore lost, and
     * reading them back yields null.
     */
    @Override
    public String getSavepointVid() {
        return null;
    }

    @Override
    public SourceObject setSavepointVid(String savepointVid) {
        return this;
    }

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
        return null;
    }

    @Override
    public SourceObject setTargetVid(String targetVid) {
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public SourceObject setTargetLuVid(String targetLuVid) {
        return this;
    }

    @Override
    public String getTargetLuCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetLuCurrentVid(String targetLuCurrentVid) {
        return this;
    }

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
    public String getTargetName() {
        return null;
    }

    @Override
    public SourceObject setTargetName(String targetName) {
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

    @Override
    public SourceObject setTargetCurrentName(String targetCurrentName) {
        return this;
    }

    @Override
    public List<? extends ComponentMapping> getComponentMappings() {
        // Returns null, so SourceObject.hasEditChanges skips its mapping loop. The defaults that
        // iterate or call isEmpty on this list without a null check, such as applyEditChanges and
        // getComponentVidToMapping, throw NullPointerException for this class.
        return null;
    }

    @Override
    public SourceObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return null;
    }

    @Override
    public SourceObject setTargetInstanceType(String targetInstanceType) {
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return null;
    }

    @Override
    public SourceObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        return this;
    }

    @Override
    public byte[] getCustomState() {
        // A new empty array is returned on each call rather than null, so callers can read its
        // length safely; writes into it are discarded.
        return new byte[0];
    }

    @Override
    public SourceObject setCustomState(byte[] customState) {
        return this;
    }

    @Override
    public byte[] getVerificationCustomState() {
        return new byte[0];
    }

    @Override
    public SourceObject setVerificationCustomState(byte[] verificationCustomState) {
        return this;
    }

    @Override
    public Long getFlags() {
        // Because this returns null, SourceObject.hasFlag, which unboxes the value, throws
        // NullPointerException for this class.
        return null;
    }

    @Override
    public SourceObject setFlags(Long flags) {
        return this;
    }

    /**
     * Left empty, so getFlags stays null whatever flag is set.
     */
    @Override
    public void setFlag(long flag, boolean value) {

    }

    @Override
    public Boolean getAppAwareEnabled() {
        return null;
    }

    @Override
    public SourceObject setAppAwareEnabled(Boolean appAwareEnabled) {
        return this;
    }

    @Override
    public Boolean getReipEnabled() {
        return null;
    }

    @Override
    public SourceObject setReipEnabled(Boolean reipEnabled) {
        return this;
    }

    @Override
    public String getReipCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setReipCredentialVid(String reipCredentialVid) {
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVpcVid(String targetVpcVid) {
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return null;
    }

    @Override
    public SourceObject setTargetKeyPairVid(String targetKeyPairVid) {
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return null;
    }

    @Override
    public SourceObject setTargetInstanceAccessType(String targetInstanceAccessType) {
        return this;
    }

    @Override
    public Job getJob() {
        // No job is reachable from this object; the interface's job link always comes back null
        // here.
        return null;
    }

    @Override
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
        return null;
    }

    @Override
    public void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE type, String targetVid, String target, String sourceIdentifier) {

    }

    @Override
    public void addNewNicComponentMappingFromExistingComponent(String newSourceVid, ComponentMapping existingCm) {

    }

    @Override
    public SourceObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        return this;
    }

    /**
     * The link is lazy, so the first call loads the details entity and needs an open persistence
     * session for that load.
     */
    public SiteRecoveryStartStopVmActionDetails getSiteRecoveryStartStopVmActionDetails() {
        return siteRecoveryStartStopVmActionDetails;
    }

    /**
     * Returns the concrete type rather than SourceObject, so a chain can continue with the other
     * setters that are specific to this class.
     */
    public SiteRecoveryStartStopVmActionDetailsObject setSiteRecoveryStartStopVmActionDetails(SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails) {
        this.siteRecoveryStartStopVmActionDetails = siteRecoveryStartStopVmActionDetails;
        return this;
    }

    @Override
    public String getIsolatedNetworkIdentifier() {
        return null;
    }

    @Override
    public SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
        return this;
    }

    @Override
    public List<SourceObject> getChildren() {
        // Returns null, not an empty list, so callers must null-check before iterating.
        return null;
    }

    @Override
    public boolean getExchangeLogTruncationEnabled() {
        // Primitive return, so this reports false rather than null.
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


    @Override
    public String toString() {
        // Prints only the three scalar columns and never touches either association, so calling it
        // never triggers a lazy load.
        return "SiteRecoveryStartStopVmActionDetailsObject{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                '}';
    }
}
