/*
 * A JPA entity mapped to the ChildJobObjects table that stores one object's settings: identifier
 * strings for source, savepoint, credentials and targets, on/off switches, a bit-flag word, two
 * lazily loaded binary blobs, an owned list of component mappings and an owned runtime-info
 * record. It implements SourceObject, and its setters return this so calls can be chained.
 * Interface members with no column here (parent container, storage paths, instance type, VPC, key
 * pair, access type, children) return null, and their setters ignore the argument. The constructor
 * always attaches a WAITING runtime info, which the isolated-network accessors read and write
 * through.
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * With AccessType.FIELD, Hibernate reads and writes the fields directly, so the getters that
 * return null or the setters that ignore their argument have no effect on what is stored.
 */
@Entity
@Table(name = "ChildJobObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class ChildJobObject implements SourceObject {
	/**
	 * Holds the exact name of the parentJob field below, so renaming that field means changing
	 * this string as well.
	 */
	public static final String JOB_FIELD = "parentJob";

	/**
	 * The database identity column assigns the id, so it stays null on a new instance until the
	 * entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;


	/**
	 * insertable and updatable are false, so this association only reads JobObjectId; setting
	 * parentJobObject through setParentJobObject does not change the stored column.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "JobObjectId",insertable = false,updatable = false)
	private JobObject parentJobObject;

	/**
	 * This association is read-only in the same way for JobId, and getJob returns whatever is
	 * loaded here.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "JobId",insertable = false,updatable = false)
	private Job parentJob;

	/**
	 * This column is declared non-null, so position, sourceVid, targetName, targetCurrentName,
	 * flags and appAwareEnabled all need values before the row is inserted.
	 */
	@Basic
	@Column(name = "Position", nullable = false)
	private Integer position;

	@Basic
	@Column(name = "SourceVid", nullable = false)
	private String sourceVid;

	@Basic
	@Column(name = "SavepointVid", nullable = true)
	private String savepointVid;

	@Basic
	@Column(name = "credentialVid", nullable = true)
	private String credentialVid;
	
	@Basic
    @Column(name = "ExchangeLogTruncationCredentialVid", nullable = true)
    private String exchangeLogTruncationCredentialVid;
	
	@Basic
    @Column(name = "SqlLogTruncationCredentialVid", nullable = true)
    private String sqlLogTruncationCredentialVid;

	@Basic
	@Column(name = "FileIndexingCredentialVid", nullable = true)
	private String fileIndexingCredentialVid;

	@Basic
	@Column(name = "FileIndexingEnabled", nullable = true)
	private Boolean fileIndexingEnabled;

	@Basic
	@Column(name = "TargetVid", nullable = true)
	private String targetVid;

	@Basic
	@Column(name = "TargetLuVid", nullable = true)
	private String targetLuVid;

	@Basic
	@Column(name = "TargetLuCurrentVid", nullable = true)
	private String targetLuCurrentVid;

	@Basic
	@Column(name = "TargetStorageVid", nullable = true)
	private String targetStorageVid;

	@Basic
	@Column(name = "TargetStorageCurrentVid", nullable = true)
	private String targetStorageCurrentVid;

	@Basic
	@Column(name = "TargetVmFolderVid", nullable = true)
	private String targetVmFolderVid;

	@Basic
	@Column(name = "TargetVmFolderCurrentVid", nullable = true)
	private String targetVmFolderCurrentVid;

	@Basic
	@Column(name = "TargetPoolVid", nullable = true)
	private String targetPoolVid;

	@Basic
	@Column(name = "TargetPoolCurrentVid", nullable = true)
	private String targetPoolCurrentVid;

	/**
	 * getName returns this value, so the object's display name is its target name.
	 */
	@Basic
	@Column(name = "TargetName", nullable = false)
	private String targetName;

	@Basic
	@Column(name = "TargetCurrentName", nullable = false)
	private String targetCurrentName;

	/**
	 * Each mapping row carries ChildJobObjectId and is fully owned here: it is loaded eagerly in
	 * ascending id order, saved and deleted together with this object, and deleted on its own once
	 * it leaves the list. updateComponentMappings edits this list in place so Hibernate keeps
	 * tracking the same collection.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = {CascadeType.ALL}, orphanRemoval = true)
	@JoinColumn(name = "ChildJobObjectId",nullable = false)
	@OrderBy(clause = "id ASC")
	private List<ChildJobObjectComponentMapping> componentMappings;

	/**
	 * This is an opaque byte array fetched lazily and sized at up to 1000000 bytes for the column;
	 * a null value means no state is stored.
	 */
	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Type(type = "binary")
	@Column(name = "CustomState", nullable = true, length = 1000000)
	private byte[] customState;

	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Type(type = "binary")
	@Column(name = "VerificationCustomState", nullable = true, length = 1000000)
	private byte[] verificationCustomState;

	/**
	 * setFlag unboxes this value, so it must be non-null before any single flag is changed.
	 */
	@Basic
	@Column(name = "Flags", nullable = false)
	private Long flags;

	/**
	 * The runtime info is saved, merged and removed together with this object and loaded eagerly
	 * with it; the constructor makes sure a new instance always has one.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "JobObjectRuntimeInfoId",nullable = true)
	private JobObjectRuntimeInfo jobObjectRuntimeInfo;

	@Basic
	@Column(name = "AppAwareEnabled", nullable = false)
	private Boolean appAwareEnabled;

	@Basic
	@Column(name = "ReipEnabled", nullable = true)
	private Boolean reipEnabled;

	@Basic
	@Column(name = "ReipCredentialVid", nullable = true)
	private String reipCredentialVid;

	@Basic
	@Column(name = "LastBackupReplicationSavepointVid", nullable = true)
	private String lastBackupReplicationSavepointVid;

	/**
	 * These two are primitives, so they default to false on a new instance and can never be null.
	 */
	@Basic
	@Column(name = "ExchangeLogTruncationEnabled", nullable = false)
	private boolean exchangeLogTruncationEnabled;

	@Basic
	@Column(name = "SqlLogTruncationEnabled", nullable = false)
	private boolean sqlLogTruncationEnabled;

	@Basic
	@Column(name = "TargetVappVid", nullable = true)
	private String targetVappVid;
	
	/**
	 * Stored through the custom Hibernate type named in the annotation; the field is null when no
	 * value is set.
	 */
	@Column(name = "RemoveBoDatetime")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime removeBoDatetime;
	
	


	/**
	 * Runs for every instantiation, including Hibernate's own; on load, the stored runtime info
	 * then replaces this fresh WAITING one. componentMappings is left null here, so a new instance
	 * needs setComponentMappings before any add or update of mappings.
	 */
	public ChildJobObject() {
		JobObjectRuntimeInfo jobObjectRuntimeInfo = new JobObjectRuntimeInfo();
		jobObjectRuntimeInfo.setStatus(JobObjectRuntimeInfo.STATUS.WAITING);
		setJobObjectRuntimeInfo(jobObjectRuntimeInfo);
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return targetName;
	}

	public ChildJobObject setId(final Long id) {
		this.id = id;
		return this;
	}

	/**
	 * This class has no parent container, so the getter always returns null and the setter
	 * discards its argument.
	 */
	@Override
	public SourceContainer getParentContainer() {
		return null;
	}

	@Override
	public SourceObject setParentContainer(SourceContainer folderVM) {
		return this;
	}

	@Override
	public Integer getPosition() {
		return position;
	}

	@Override
	public SourceObject setPosition(final Integer position) {
		this.position = position;
		return this;
	}

	@Override
	public String getSourceVid() {
		return sourceVid;
	}

	@Override
	public SourceObject setSourceVid(final String sourceVid) {
		this.sourceVid = sourceVid;
		return this;
	}

	@Override
	public String getSavepointVid() {
		return savepointVid;
	}

	@Override
	public SourceObject setSavepointVid(final String savepointVid) {
		this.savepointVid = savepointVid;
		return this;
	}

	@Override
	public String getCredentialVid() {
		return credentialVid;
	}

	@Override
	public SourceObject setCredentialVid(final String credentialVid) {
		this.credentialVid = credentialVid;
		return this;
	}

	@Override
    public String getExchangeLogTruncationCredentialVid() {
        return exchangeLogTruncationCredentialVid;
    }

    @Override
    public SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid) {
        this.exchangeLogTruncationCredentialVid = exchangeLogTruncationCredentialVid;
        return this;
    }

	@Override
	public String getSqlLogTruncationCredentialVid() {
		return sqlLogTruncationCredentialVid;
	}

	@Override
	public SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid) {
		this.sqlLogTruncationCredentialVid = sqlLogTruncationCredentialVid;
		return this;
	}

	@Override
	public String getFileIndexingCredentialVid() { return fileIndexingCredentialVid; }

	@Override
	public SourceObject setFileIndexingCredentialVid(String fileIndexingCredentialVid) {
	    this.fileIndexingCredentialVid = fileIndexingCredentialVid;
	    return this;
	}

	@Override
	public Boolean getFileIndexingEnabled() { return fileIndexingEnabled; }

	@Override
	public SourceObject setFileIndexingEnabled(Boolean fileIndexingEnabled) {
	    this.fileIndexingEnabled = fileIndexingEnabled;
	    return this;
	}


	@Override
	public String getTargetVid() {
		return targetVid;
	}

	@Override
	public SourceObject setTargetVid(final String targetVid) {
		this.targetVid = targetVid;
		return this;
	}

	@Override
	public String getTargetLuVid() {
		return targetLuVid;
	}

	@Override
	public SourceObject setTargetLuVid(final String targetLuVid) {
		this.targetLuVid = targetLuVid;
		return this;
	}

	@Override
	public String getTargetLuCurrentVid() {
		return targetLuCurrentVid;
	}

	@Override
	public SourceObject setTargetLuCurrentVid(String targetLuCurrentVid) {
		this.targetLuCurrentVid = targetLuCurrentVid;
		return this;
	}

	@Override
	public String getTargetStorageVid() {
		return targetStorageVid;
	}

	@Override
	public SourceObject setTargetStorageVid(final String targetStorageVid) {
		this.targetStorageVid = targetStorageVid;
		return this;
	}

	@Override
	public String getTargetVmFolderVid() {
		return targetVmFolderVid;
	}

	@Override
	public SourceObject setTargetVmFolderVid(final String targetVmFolderVid) {
		this.targetVmFolderVid = targetVmFolderVid;
		return this;
	}

	@Override
	public String getTargetVmFolderCurrentVid() {
		return targetVmFolderCurrentVid;
	}

	@Override
	public SourceObject setTargetVmFolderCurrentVid(String targetVmFolderCurrentVid) {
		this.targetVmFolderCurrentVid = targetVmFolderCurrentVid;
		return this;
	}

	@Override
	public String getTargetPoolVid() {
		return targetPoolVid;
	}

	/**
	 * The covariant ChildJobObject return type lets chained calls reach the methods that are not
	 * on the interface.
	 */
	@Override
	public ChildJobObject setTargetPoolVid(final String targetPoolVid) {
		this.targetPoolVid = targetPoolVid;
		return this;
	}

	@Override
	public String getTargetPoolCurrentVid() {
		return targetPoolCurrentVid;
	}

	@Override
	public ChildJobObject setTargetPoolCurrentVid(String targetPoolCurrentVid) {
		this.targetPoolCurrentVid = targetPoolCurrentVid;
		return this;
	}

	@Override
	public String getTargetName() {
		return targetName;
	}

	@Override
	public SourceObject setTargetName(final String targetName) {
		this.targetName = targetName;
		return this;
	}

	/**
	 * Storage paths have no column in this entity: the getters return null and the setters do
	 * nothing.
	 */
	@Override
	public String getTargetStoragePath() {
		return null;
	}

	@Override
	public SourceObject setTargetStoragePath(final String targetStoragePath) {
		return this;
	}

	@Override
	public String getTargetStorageCurrentPath() {
		return null;
	}

	@Override
	public SourceObject setTargetStorageCurrentPath(final String targetStorageCurrentPath) {
		return this;
	}

	@Override
	public String getTargetStorageCurrentVid() {
		return targetStorageCurrentVid;
	}

	@Override
	public SourceObject setTargetStorageCurrentVid(final String targetStorageCurrentVid) {
		this.targetStorageCurrentVid = targetStorageCurrentVid;
		return this;
	}

	@Override
	public String getTargetCurrentName() {
		return targetCurrentName;
	}

	@Override
	public SourceObject setTargetCurrentName(final String targetCurrentName) {
		this.targetCurrentName = targetCurrentName;
		return this;
	}

	@Override
	public List<ChildJobObjectComponentMapping> getComponentMappings() {
		return componentMappings;
	}

	/**
	 * The list is kept as given, and the unchecked cast checks no elements, so callers must pass
	 * ChildJobObjectComponentMapping elements or a ClassCastException appears later when they are
	 * read.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public SourceObject setComponentMappings(final List<? extends ComponentMapping> componentMappings) {
		this.componentMappings = (List<ChildJobObjectComponentMapping>) componentMappings;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SourceObject updateComponentMappings(final List<? extends ComponentMapping> componentMappings) {
		// When the argument is this same list, clearing first would also empty the source and
		// leave no mappings, so the method returns early.
		if (this.componentMappings == componentMappings) {
			return this;
		}
		// Replacing the contents instead of the reference means orphan removal deletes dropped
		// rows. For example, with [A, B] stored and [B, C] passed in, the list becomes [B, C] and
		// A's row is deleted at flush.
		this.componentMappings.clear();
		this.componentMappings.addAll((Collection<? extends ChildJobObjectComponentMapping>) componentMappings);
		return this;
	}

	/**
	 * The instance-type and EC2-classic settings have no storage here, so the getters return null
	 * and the setters do nothing.
	 */
	@Override
	public String getTargetInstanceType() {
		return null;
	}

	@Override
	public SourceObject setTargetInstanceType(final String targetInstanceType) {
		return this;
	}

	@Override
	public Boolean getLaunchIntoEc2Classic() {
		return null;
	}

	@Override
	public SourceObject setLaunchIntoEc2Classic(final Boolean launchIntoEc2Classic) {
		return this;
	}

	@Override
	public byte[] getCustomState() {
		return customState;
	}

	@Override
	public SourceObject setCustomState(byte[] customState) {
		this.customState = customState;
		return this;
	}

	@Override
	public byte[] getVerificationCustomState() {
		return verificationCustomState;
	}

	@Override
	public SourceObject setVerificationCustomState(byte[] verificationCustomState) {
		this.verificationCustomState = verificationCustomState;
		return this;
	}

	@Override
	public Long getFlags() {
		return flags;
	}

	@Override
	public SourceObject setFlags(final Long flags) {
		this.flags = flags;
		return this;
	}

	@Override
	public void setFlag(final long flag, final boolean value) {
		if (value) {
			flags = (flags | flag);
		} else {
			flags = (flags & ~flag);
		}
	}

	@Override
	public Boolean getAppAwareEnabled() {
		return appAwareEnabled;
	}

	@Override
	public SourceObject setAppAwareEnabled(final Boolean appAwareEnabled) {
		this.appAwareEnabled = appAwareEnabled;
		return this;
	}

	@Override
	public Boolean getReipEnabled() {
		return reipEnabled;
	}

	@Override
	public SourceObject setReipEnabled(final Boolean reipEnabled) {
		this.reipEnabled = reipEnabled;
		return this;
	}

	@Override
	public String getReipCredentialVid() {
		return reipCredentialVid;
	}

	@Override
	public SourceObject setReipCredentialVid(final String reipCredentialVid) {
		this.reipCredentialVid = reipCredentialVid;
		return this;
	}

	/**
	 * The VPC, key-pair and access-type settings are not stored for this object; the getters
	 * return null and the setters ignore their argument.
	 */
	@Override
	public String getTargetVpcVid() {
		return null;
	}

	@Override
	public SourceObject setTargetVpcVid(final String targetVnetVid) {
		return this;
	}

	@Override
	public String getTargetKeyPairVid() {
		return null;
	}

	@Override
	public SourceObject setTargetKeyPairVid(final String targetKeyPairVid) {
		return this;
	}

	@Override
	public String getTargetInstanceAccessType() {
		return null;
	}

	@Override
	public SourceObject setTargetInstanceAccessType(String accessType) {
		return this;
	}

	@Override
	public void addNewComponentMapping(final String sourceVid, final ComponentMapping.MAPPING_TYPE type, final String targetVid, final String target, final String sourceIdentifier) {
		ChildJobObjectComponentMapping cm = new ChildJobObjectComponentMapping();
		cm.setSourceVid(sourceVid).setType(type).setTypeCurrent(type).setTargetVid(targetVid).setTargetCurrentVid(targetVid).setTarget(target).setTargetCurrent(target).setSourceIdentifier(sourceIdentifier);
		componentMappings.add(cm);
	}

	@Override
	public void addNewNicComponentMappingFromExistingComponent(String newSourceVid, ComponentMapping existingCm) {
		ChildJobObjectComponentMapping cm = new ChildJobObjectComponentMapping();
		cm.setSourceVid(newSourceVid).setType(existingCm.getType()).setTypeCurrent(existingCm.getType()).setTargetVid(existingCm.getTargetVid()).setTargetCurrentVid(existingCm.getTargetVid())
				.setTarget(existingCm.getTarget())
				.setTargetCurrent(existingCm.getTarget())
				.setSourceIdentifier(existingCm.getSourceIdentifier());
		componentMappings.add(cm);
	}

	public JobObject getParentJobObject() {
		return parentJobObject;
	}

	public ChildJobObject setParentJobObject(JobObject parentJobObject) {
		this.parentJobObject = parentJobObject;
		return this;
	}

	public Job getParentJob() {
		return parentJob;
	}

	public ChildJobObject setParentJob(Job parentJob) {
		this.parentJob = parentJob;
		return this;
	}

	@Override
	public Job getJob() {
		return this.getParentJob();
	}

	@Override
	public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
		return jobObjectRuntimeInfo;
	}

	public ChildJobObject setJobObjectRuntimeInfo(JobObjectRuntimeInfo jobObjectRuntimeInfo) {
		this.jobObjectRuntimeInfo = jobObjectRuntimeInfo;
		return this;
	}

	@Override
	public List<SourceObject> getChildren() {
		return null;
	}


	@Override
	public String getIsolatedNetworkIdentifier() {
		return this.jobObjectRuntimeInfo.getIsolatedNetworkIdentifier();
	}

	@Override
	public SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
		this.jobObjectRuntimeInfo.setIsolatedNetworkIdentifier(isolatedNetworkIdentifier);
		return this;
	}

	/**
	 * Not part of SourceObject, so code that only holds the interface type cannot reach this
	 * value.
	 */
	public String getLastBackupReplicationSavepointVid() {
		return lastBackupReplicationSavepointVid;
	}

	public ChildJobObject setLastBackupReplicationSavepointVid(String lastBackupReplicationSavepointVid) {
		this.lastBackupReplicationSavepointVid = lastBackupReplicationSavepointVid;
		return this;
	}

	@Override
	public boolean getExchangeLogTruncationEnabled() {
		return this.exchangeLogTruncationEnabled;
	}

	@Override
	public ChildJobObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
		this.exchangeLogTruncationEnabled = exchangeLogTruncationEnabled;
		return this;
	}

	@Override
	public boolean getSqlLogTruncationEnabled() {
		return this.sqlLogTruncationEnabled;
	}

	@Override
	public ChildJobObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
		this.sqlLogTruncationEnabled = sqlLogTruncationEnabled;
		return this;
	}


    @Override
    public DateTime getRemoveBoDatetime() {
        return removeBoDatetime;
    }

    @Override
    public ChildJobObject setRemoveBoDatetime(DateTime removeBoDatetime) {
        this.removeBoDatetime = removeBoDatetime;
        return this;
    }
	
	/**
	 * These vApp accessors are also outside the interface and are reachable only through a
	 * ChildJobObject reference.
	 */
	public String getTargetVappVid() {
		return this.targetVappVid;
	}

	public ChildJobObject setTargetVappVid(String targetVappVid) {
		this.targetVappVid = targetVappVid;
		return this;
	}

    /**
     * Only plain fields are printed, so logging an instance never touches the lazy parent
     * associations, the binary state or the mapping list.
     */
    @Override
    public String toString() {
        return "ChildJobObject{position=" + position + ", sourceVid='" + sourceVid + '\'' + ", targetVid='"
                + targetVid + '\'' + ", savepointVid='" + savepointVid + '\'' + ", targetName='" + targetName + '\''
                + ", id=" + id + '}';
    }
}
