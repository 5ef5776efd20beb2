/*
 * Persistent JPA/Hibernate entity for one object within a job, mapped to the JobObjects table and
 * exposed through the SourceObject interface. Most accessors are fluent and return this, so calls
 * can be chained. It owns its component mappings, child objects, runtime info and selected
 * realtime recovery point through cascading associations, so saving or deleting it saves or
 * deletes them too, and mappings or children dropped from their lists are removed as orphans. The
 * constructor attaches a runtime info in WAITING status, which the isolated network identifier
 * accessors rely on, and flags are a bit set edited through setFlag.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Field access means Hibernate reads and writes the fields directly, so no setter runs when a row
 * is loaded and any logic added to a setter is skipped on load. The NONE cache strategy keeps this
 * entity out of the second-level cache.
 */
@Entity
@Table(name = "JobObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class JobObject
    implements SourceObject
{
    /**
     * Property names for queries built by name; each must equal the field it names (job,
     * sourceVid, targetVid), so renaming one of those fields means updating the matching constant.
     */
    public static final String JOB_FIELD = "job";

    public static final String SOURCE_VID_FIELD = "sourceVid";

    public static final String TARGET_VID_FIELD = "targetVid";

    /**
     * Filled by the database identity column on insert, so it stays null on a new object until the
     * entity is flushed.
     */
    @Id
    @GeneratedValue( strategy = GenerationType.IDENTITY )
    @Column( name = "Id" )
    private Long id;

    /**
     * Read-only view of the JobId column: because insertable and updatable are false, Hibernate
     * never writes JobId from this field, and setJob changes only the in-memory reference. Loaded
     * lazily, so getJob may return an uninitialized proxy.
     */
    @ManyToOne( fetch = FetchType.LAZY )
    @JoinColumn( name = "JobId", insertable = false, updatable = false )
    private Job job;

    /**
     * Loaded eagerly with the object and may be null; setParentContainer only ever stores
     * JobContainer instances here.
     */
    @ManyToOne( fetch = FetchType.EAGER )
    @JoinColumn( name = "SourceParentId", nullable = true )
    private JobContainer sourceParent;

    /**
     * Position, sourceVid, targetName, targetCurrentName, flags and appAwareEnabled map to
     * non-null columns, so each must be set before the row is flushed.
     */
    @Basic
    @Column( name = "Position", nullable = false )
    private Integer position;

    /**
     * Also the key under which getChildJobObjectVidToMapping indexes children.
     */
    @Basic
    @Column( name = "SourceVid", nullable = false )
    private String sourceVid;

    @Basic
    @Column( name = "SavepointVid", nullable = true )
    private String savepointVid;

    @Basic
    @Column( name = "credentialVid", nullable = true )
    private String credentialVid;

    @Basic
    @Column( name = "ExchangeLogTruncationCredentialVid", nullable = true )
    private String exchangeLogTruncationCredentialVid;

    @Basic
    @Column( name = "SqlLogTruncationCredentialVid", nullable = true )
    private String sqlLogTruncationCredentialVid;

    @Basic
    @Column( name = "VmAgentStatus", nullable = true )
    private JobObject.VM_AGENT_STATUS vmAgentStatus;

    @Basic
    @Column( name = "TransporterHostVid", nullable = true )
    private String transporterHostVid;

    @Basic
    @Column( name = "FileIndexingCredentialVid", nullable = true )
    private String fileIndexingCredentialVid;

    @Basic
    @Column( name = "FileIndexingEnabled", nullable = true )
    private Boolean fileIndexingEnabled;

    /**
     * Many target values below come in pairs with a Current twin; nothing in this class copies one
     * side to the other, so callers set each side themselves, except in the two component mapping
     * factories, which fill both from one value.
     */
    @Basic
    @Column( name = "TargetVid", nullable = true )
    private String targetVid;

    @Basic
    @Column( name = "TargetLuVid", nullable = true )
    private String targetLuVid;

    @Basic
    @Column( name = "TargetLuCurrentVid", nullable = true )
    private String targetLuCurrentVid;

    @Basic
    @Column( name = "TargetStorageVid", nullable = true )
    private String targetStorageVid;

    @Basic
    @Column( name = "TargetStorageCurrentVid", nullable = true )
    private String targetStorageCurrentVid;

    @Basic
    @Column( name = "TargetVmFolderVid", nullable = true )
    private String targetVmFolderVid;

    @Basic
    @Column( name = "TargetVmFolderCurrentVid", nullable = true )
    private String targetVmFolderCurrentVid;

    @Basic
    @Column( name = "TargetStoragePath", nullable = true )
    private String targetStoragePath;

    @Basic
    @Column( name = "TargetStorageCurrentPath", nullable = true )
    private String targetStorageCurrentPath;

    @Basic
    @Column( name = "TargetPoolVid", nullable = true )
    private String targetPoolVid;

    @Basic
    @Column( name = "TargetPoolCurrentVid", nullable = true )
    private String targetPoolCurrentVid;

    @Basic
    @Column( name = "TargetName", nullable = false )
    private String targetName;

    @Basic
    @Column( name = "TargetCurrentName", nullable = false )
    private String targetCurrentName;

    /**
     * Owned one-to-many with the JobObjectId foreign key on the mapping table, loaded eagerly and
     * ordered by id ascending. Cascade and orphan removal mean a mapping dropped from this list is
     * deleted on flush. Not initialized here, so it is null on a new object until
     * setComponentMappings is called or Hibernate loads it.
     */
    @OneToMany( fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true )
    @JoinColumn( name = "JobObjectId", nullable = false )
    @OrderBy( clause = "id ASC" )
    private List<JobObjectComponentMapping> componentMappings;

    /**
     * Same ownership rules as componentMappings but loaded lazily, so the first read needs an open
     * session. Starts as an empty list, so addChild works on a new object.
     */
    @OneToMany( fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true )
    @JoinColumn( name = "JobObjectId", nullable = false )
    @OrderBy( clause = "id ASC" )
    private List<ChildJobObject> children = new ArrayList<>();

    @Basic
    @Column( name = "TargetInstanceType", nullable = true )
    private String targetInstanceType;

    @Basic
    @Column( name = "TargetVpcVid", nullable = true )
    private String targetVpcVid;

    @Basic
    @Column( name = "TargetKeyPairVid", nullable = true )
    private String targetKeyPairVid;

    @Basic
    @Column( name = "LaunchIntoEc2Classic", nullable = true )
    private Boolean launchIntoEc2Classic;

    /**
     * Raw byte payloads of up to 1,000,000 bytes mapped as lazy LOBs; Hibernate honors lazy basic
     * fetching only with bytecode enhancement, otherwise they load with the row. The accessors
     * keep and hand out the very array passed, without copying.
     */
    @Lob
    @Basic( fetch = FetchType.LAZY )
    @Type( type = "binary" )
    @Column( name = "CustomState", nullable = true, length = 1_000_000 )
    private byte[] customState;

    @Lob
    @Basic( fetch = FetchType.LAZY )
    @Type( type = "binary" )
    @Column( name = "VerificationCustomState", nullable = true, length = 1_000_000 )
    private byte[] verificationCustomState;

    /**
     * Bit set edited through setFlag; it must be non-null before setFlag runs, because that method
     * unboxes it.
     */
    @Basic
    @Column( name = "Flags", nullable = false )
    private Long flags;

    /**
     * Created by the constructor and persisted with this object through cascade ALL; the isolated
     * network identifier accessors delegate to it, so it must stay non-null.
     */
    @OneToOne( cascade = CascadeType.ALL, fetch = FetchType.EAGER )
    @JoinColumn( name = "JobObjectRuntimeInfoId", nullable = true )
    private JobObjectRuntimeInfo jobObjectRuntimeInfo;

    @Basic
    @Column( name = "AppAwareEnabled", nullable = false )
    private Boolean appAwareEnabled;

    @Basic
    @Column( name = "ReipEnabled", nullable = true )
    private Boolean reipEnabled;

    @Basic
    @Column( name = "ReipCredentialVid", nullable = true )
    private String reipCredentialVid;

    @Basic
    @Column( name = "LastBackupReplicationSavepointVid", nullable = true )
    private String lastBackupReplicationSavepointVid;

    /**
     * Primitive booleans, so a new object starts with both false and their non-null columns are
     * always satisfied.
     */
    @Basic
    @Column( name = "ExchangeLogTruncationEnabled", nullable = false )
    private boolean exchangeLogTruncationEnabled;

    @Basic
    @Column( name = "SqlLogTruncationEnabled", nullable = false )
    private boolean sqlLogTruncationEnabled;

    @Basic
    @Column( name = "NumberOfCpus", nullable = true )
    private Integer numberOfCpus;

    @Basic
    @Column( name = "NumberOfCores", nullable = true )
    private Integer numberOfCores;

    @Basic
    @Column( name = "MemorySize", nullable = true )
    private Long memorySize;

    @Basic
    @Column( name = "DataConsistencyCheckEnabled", nullable = true )
    private Boolean dataConsistencyCheckEnabled;

    @Basic
    @Column( name = "TargetVappVid", nullable = true )
    private String targetVappVid;

    @Column( name = "RemoveBoDatetime" )
    @Type( type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong" )
    private DateTime removeBoDatetime;

    @Basic
    @Column( name = "RealtimeSessionId", nullable = true )
    private String realtimeSessionId;

    /**
     * Owned one-to-one loaded lazily; cascade ALL persists and deletes the recovery point together
     * with this object.
     */
    @OneToOne( cascade = CascadeType.ALL, fetch = FetchType.LAZY )
    @JoinColumn( name = "SelectedRealtimeRecoveryPointId", nullable = true )
    private RealtimeRecoveryPoint selectedRealtimeRecoveryPoint;

    /**
     * Held as a plain id rather than an association, so no join, fetch or cascade applies to it.
     */
    @Basic
    @Column( name = "EncryptionPasswordId", nullable = true )
    private Long encryptionPasswordId;

    @Basic
    @Column( name = "ExcludedItems", nullable = true )
    private String excludedItems;

    /**
     * Every new instance starts with a fresh runtime info in WAITING status, so the delegating
     * accessors work before anything is persisted. Hibernate also uses this constructor when
     * loading a row and then overwrites the field with the stored association.
     */
    public JobObject()
    {
        final JobObjectRuntimeInfo runtimeInfo = new JobObjectRuntimeInfo();
        runtimeInfo.setStatus( JobObjectRuntimeInfo.STATUS.WAITING );
        setJobObjectRuntimeInfo( runtimeInfo );
    }

    @Override
    public Long getId()
    {
        return id;
    }

    /**
     * Returns the target name, not the source vid, so code naming objects through SourceObject
     * sees the target name.
     */
    @Override
    public String getName()
    {
        return targetName;
    }

    public JobObject setId( final Long id )
    {
        this.id = id;
        return this;
    }

    @Override
    public SourceContainer getParentContainer()
    {
        return sourceParent;
    }

    /**
     * A null container passes the cast and clears the parent; any container that is not a
     * JobContainer throws ClassCastException.
     */
    @Override
    public SourceObject setParentContainer( final SourceContainer sourceContainer )
    {
        sourceParent = (JobContainer) sourceContainer;
        return this;
    }

    @Override
    public Integer getPosition()
    {
        return position;
    }

    @Override
    public SourceObject setPosition( final Integer position )
    {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid()
    {
        return sourceVid;
    }

    @Override
    public SourceObject setSourceVid( final String sourceVid )
    {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public String getSavepointVid()
    {
        return savepointVid;
    }

    @Override
    public SourceObject setSavepointVid( final String savepointVid )
    {
        this.savepointVid = savepointVid;
        return this;
    }

    @Override
    public String getCredentialVid()
    {
        return credentialVid;
    }

    @Override
    public SourceObject setCredentialVid( final String credentialVid )
    {
        this.credentialVid = credentialVid;
        return this;
    }

    @Override
    public String getExchangeLogTruncationCredentialVid()
    {
        return exchangeLogTruncationCredentialVid;
    }

    @Override
    public SourceObject setExchangeLogTruncationCredentialVid( final String exchangeLogTruncationCredentialVid )
    {
        this.exchangeLogTruncationCredentialVid = exchangeLogTruncationCredentialVid;
        return this;
    }

    @Override
    public String getSqlLogTruncationCredentialVid()
    {
        return sqlLogTruncationCredentialVid;
    }

    @Override
    public SourceObject setSqlLogTruncationCredentialVid( final String sqlLogTruncationCredentialVid )
    {
        this.sqlLogTruncationCredentialVid = sqlLogTruncationCredentialVid;
        return this;
    }

    @Override
    public String getFileIndexingCredentialVid()
    {
        return fileIndexingCredentialVid;
    }

    @Override
    public SourceObject setFileIndexingCredentialVid( final String fileIndexingCredentialVid )
    {
        this.fileIndexingCredentialVid = fileIndexingCredentialVid;
        return this;
    }

    @Override
    public Boolean getFileIndexingEnabled()
    {
        return fileIndexingEnabled;
    }

    @Override
    public SourceObject setFileIndexingEnabled( final Boolean fileIndexingEnabled )
    {
        this.fileIndexingEnabled = fileIndexingEnabled;
        return this;
    }

    @Override
    public String getTargetVid()
    {
        return targetVid;
    }

    @Override
    public SourceObject setTargetVid( final String targetVid )
    {
        this.targetVid = targetVid;
        return this;
    }

    @Override
    public String getTargetLuVid()
    {
        return targetLuVid;
    }

    @Override
    public SourceObject setTargetLuVid( final String targetLuVid )
    {
        this.targetLuVid = targetLuVid;
        return this;
    }

    @Override
    public String getTargetLuCurrentVid()
    {
        return targetLuCurrentVid;
    }

    @Override
    public SourceObject setTargetLuCurrentVid( final String targetLuCurrentVid )
    {
        this.targetLuCurrentVid = targetLuCurrentVid;
        return this;
    }

    @Override
    public String getTargetStorageVid()
    {
        return targetStorageVid;
    }

    @Override
    public SourceObject setTargetStorageVid( final String targetStorageVid )
    {
        this.targetStorageVid = targetStorageVid;
        return this;
    }

    @Override
    public String getTargetVmFolderVid()
    {
        return targetVmFolderVid;
    }

    @Override
    public SourceObject setTargetVmFolderVid( final String targetVmFolderVid )
    {
        this.targetVmFolderVid = targetVmFolderVid;
        return this;
    }

    @Override
    public String getTargetVmFolderCurrentVid()
    {
        return targetVmFolderCurrentVid;
    }

    @Override
    public SourceObject setTargetVmFolderCurrentVid( final String targetVmFolderCurrentVid )
    {
        this.targetVmFolderCurrentVid = targetVmFolderCurrentVid;
        return this;
    }

    @Override
    public String getTargetName()
    {
        return targetName;
    }

    @Override
    public SourceObject setTargetName( final String targetName )
    {
        this.targetName = targetName;
        return this;
    }

    @Override
    public String getTargetStoragePath()
    {
        return targetStoragePath;
    }

    @Override
    public SourceObject setTargetStoragePath( final String targetStoragePath )
    {
        this.targetStoragePath = targetStoragePath;
        return this;
    }

    @Override
    public String getTargetStorageCurrentPath()
    {
        return targetStorageCurrentPath;
    }

    @Override
    public SourceObject setTargetStorageCurrentPath( final String targetStorageCurrentPath )
    {
        this.targetStorageCurrentPath = targetStorageCurrentPath;
        return this;
    }

    @Override
    public String getTargetStorageCurrentVid()
    {
        return targetStorageCurrentVid;
    }

    @Override
    public SourceObject setTargetStorageCurrentVid( final String targetStorageCurrentVid )
    {
        this.targetStorageCurrentVid = targetStorageCurrentVid;
        return this;
    }

    @Override
    public String getTargetPoolVid()
    {
        return targetPoolVid;
    }

    @Override
    public JobObject setTargetPoolVid( final String targetPoolVid )
    {
        this.targetPoolVid = targetPoolVid;
        return this;
    }

    @Override
    public String getTargetPoolCurrentVid()
    {
        return targetPoolCurrentVid;
    }

    @Override
    public SourceObject setTargetPoolCurrentVid( final String targetPoolCurrentVid )
    {
        this.targetPoolCurrentVid = targetPoolCurrentVid;
        return this;
    }

    @Override
    public String getTargetCurrentName()
    {
        return targetCurrentName;
    }

    @Override
    public SourceObject setTargetCurrentName( final String targetCurrentName )
    {
        this.targetCurrentName = targetCurrentName;
        return this;
    }

    @Override
    public List<JobObjectComponentMapping> getComponentMappings()
    {
        return componentMappings;
    }

    /**
     * Replaces the list reference after an unchecked cast, so element types are not checked here.
     * On a managed entity this swaps out the collection Hibernate tracks; updateComponentMappings
     * edits the existing list instead.
     */
    @Override
    public SourceObject setComponentMappings( final List<? extends ComponentMapping> componentMappings )
    {
        this.componentMappings = (List<JobObjectComponentMapping>) componentMappings;
        return this;
    }

    @Override
    public SourceObject updateComponentMappings( final List<? extends ComponentMapping> componentMappings )
    {
        // The identity check comes first because, if the caller passes this same list, clear would
        // empty it before addAll reads it and every mapping would be lost.
        if( this.componentMappings == componentMappings ) {
            return this;
        }

        // Clearing and refilling keeps the collection instance Hibernate manages, so orphan
        // removal deletes mappings no longer present and the new ones are inserted on flush.
        // Requires componentMappings to be non-null, and elements are cast unchecked as in
        // setComponentMappings.
        this.componentMappings.clear();
        this.componentMappings.addAll( (Collection<? extends JobObjectComponentMapping>) componentMappings );
        return this;
    }

    @Override
    public List<ChildJobObject> getChildren()
    {
        return children;
    }

    public JobObject setChildren( final List<ChildJobObject> children )
    {
        this.children = children;
        return this;
    }

    /**
     * Takes any SourceObject but stores only ChildJobObject, so other types throw
     * ClassCastException; duplicates are not checked.
     */
    public void addChild( final SourceObject sourceObject )
    {
        children.add( (ChildJobObject) sourceObject );
    }

    @Override
    public String getTargetInstanceType()
    {
        return targetInstanceType;
    }

    @Override
    public SourceObject setTargetInstanceType( final String targetInstanceType )
    {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic()
    {
        return launchIntoEc2Classic;
    }

    @Override
    public SourceObject setLaunchIntoEc2Classic( final Boolean launchIntoEc2Classic )
    {
        this.launchIntoEc2Classic = launchIntoEc2Classic;
        return this;
    }

    @Override
    public byte[] getCustomState()
    {
        return customState;
    }

    @Override
    public SourceObject setCustomState( final byte[] customState )
    {
        this.customState = customState;
        return this;
    }

    @Override
    public byte[] getVerificationCustomState()
    {
        return verificationCustomState;
    }

    @Override
    public SourceObject setVerificationCustomState( final byte[] verificationCustomState )
    {
        this.verificationCustomState = verificationCustomState;
        return this;
    }

    @Override
    public Long getFlags()
    {
        return flags;
    }

    @Override
    public SourceObject setFlags( final Long flags )
    {
        this.flags = flags;
        return this;
    }

    @Override
    public Job getJob()
    {
        return job;
    }

    public JobObject setJob( final Job job )
    {
        this.job = job;
        return this;
    }

    /**
     * Sets or clears every bit of flag in flags. With flags 5 (binary 101) and flag 2, value true
     * gives 7 (111); with flag 4, value false gives 1 (001). A flag holding several bits changes
     * all of them at once.
     */
    @Override
    public void setFlag( final long flag, final boolean value )
    {
        if( value ) {
            flags = flags | flag;
        } else {
            flags = flags & ~flag;
        }
    }

    @Override
    public Boolean getAppAwareEnabled()
    {
        return appAwareEnabled;
    }

    @Override
    public SourceObject setAppAwareEnabled( final Boolean appAwareEnabled )
    {
        this.appAwareEnabled = appAwareEnabled;
        return this;
    }

    @Override
    public Boolean getReipEnabled()
    {
        return reipEnabled;
    }

    @Override
    public SourceObject setReipEnabled( final Boolean reipEnabled )
    {
        this.reipEnabled = reipEnabled;
        return this;
    }

    @Override
    public String getReipCredentialVid()
    {
        return reipCredentialVid;
    }

    @Override
    public SourceObject setReipCredentialVid( final String reipCredentialVid )
    {
        this.reipCredentialVid = reipCredentialVid;
        return this;
    }

    @Override
    public String getTargetVpcVid()
    {
        return targetVpcVid;
    }

    @Override
    public SourceObject setTargetVpcVid( final String targetVpcVid )
    {
        this.targetVpcVid = targetVpcVid;
        return this;
    }

    @Override
    public String getTargetKeyPairVid()
    {
        return targetKeyPairVid;
    }

    @Override
    public SourceObject setTargetKeyPairVid( final String targetKeyPairVid )
    {
        this.targetKeyPairVid = targetKeyPairVid;
        return this;
    }

    @Override
    public String getTargetInstanceAccessType()
    {
        return null;
    }

    @Override
    public SourceObject setTargetInstanceAccessType( final String targetInstanceAccessType )
    {
        return null;
    }

    /**
     * Builds a mapping whose type, target vid and target each start equal to their Current twin,
     * then appends it to the end of the list. componentMappings must already be non-null, and the
     * new mapping has no id until it is flushed.
     */
    @Override
    public void addNewComponentMapping( final String sourceVid, final ComponentMapping.MAPPING_TYPE type, final String targetVid, final String target,
                                        final String sourceIdentifier )
    {
        final JobObjectComponentMapping mapping = new JobObjectComponentMapping();
        mapping.setSourceVid( sourceVid )
            .setType( type )
            .setTypeCurrent( type )
            .setTargetVid( targetVid )
            .setTargetCurrentVid( targetVid )
            .setTarget( target )
            .setTargetCurrent( target )
            .setSourceIdentifier( sourceIdentifier );
        componentMappings.add( mapping );
    }

    /**
     * Copies the existing mapping's non-Current values (type, target vid, target, source
     * identifier, security groups, availability zone, primary IP) under a new source vid and sets
     * each Current twin from that same non-Current value, so Current values already changed on
     * existingCm are not carried over. The security group vids are passed on as the getter returns
     * them.
     */
    @Override
    public void addNewNicComponentMappingFromExistingComponent( final String newSourceVid, final ComponentMapping existingCm )
    {
        final JobObjectComponentMapping mapping = new JobObjectComponentMapping();
        mapping.setSourceVid( newSourceVid )
            .setType( existingCm.getType() )
            .setTypeCurrent( existingCm.getType() )
            .setTargetVid( existingCm.getTargetVid() )
            .setTargetCurrentVid( existingCm.getTargetVid() )
            .setTarget( existingCm.getTarget() )
            .setTargetCurrent( existingCm.getTarget() )
            .setSourceIdentifier( existingCm.getSourceIdentifier() )
            .setSecurityGroupVids( existingCm.getSecurityGroupVids() )
            .setSecurityGroupCurrentVids( existingCm.getSecurityGroupVids() )
            .setAvailabilityZoneVid( existingCm.getAvailabilityZoneVid() )
            .setAvailabilityZoneCurrentVid( existingCm.getAvailabilityZoneVid() )
            .setPrimaryIp( existingCm.getPrimaryIp() )
            .setPrimaryIpCurrent( existingCm.getPrimaryIp() );
        componentMappings.add( mapping );
    }

    @Override
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo()
    {
        return jobObjectRuntimeInfo;
    }

    /**
     * Cascade ALL without orphan removal applies here, so replacing the runtime info on a managed
     * entity leaves the old row in place rather than deleting it.
     */
    public JobObject setJobObjectRuntimeInfo( final JobObjectRuntimeInfo jobObjectRuntimeInfo )
    {
        this.jobObjectRuntimeInfo = jobObjectRuntimeInfo;
        return this;
    }

    /**
     * Delegates to the runtime info, as does the setter below; both throw NullPointerException if
     * setJobObjectRuntimeInfo was given null.
     */
    @Override
    public String getIsolatedNetworkIdentifier()
    {
        return jobObjectRuntimeInfo.getIsolatedNetworkIdentifier();
    }

    @Override
    public SourceObject setIsolatedNetworkIdentifier( final String isolatedNetworkIdentifier )
    {
        jobObjectRuntimeInfo.setIsolatedNetworkIdentifier( isolatedNetworkIdentifier );
        return this;
    }

    @Override
    public String getRealtimeSessionId()
    {
        return realtimeSessionId;
    }

    @Override
    public SourceObject setRealtimeSessionId( final String realtimeSessionId )
    {
        this.realtimeSessionId = realtimeSessionId;
        return this;
    }

    @Override
    public Boolean getDataConsistencyCheckEnabled()
    {
        return dataConsistencyCheckEnabled;
    }

    @Override
    public SourceObject setDataConsistencyCheckEnabled( final Boolean dataConsistencyCheckEnabled )
    {
        this.dataConsistencyCheckEnabled = dataConsistencyCheckEnabled;
        return this;
    }

    public String getLastBackupReplicationSavepointVid()
    {
        return lastBackupReplicationSavepointVid;
    }

    public JobObject setLastBackupReplicationSavepointVid( final String lastBackupReplicationSavepointVid )
    {
        this.lastBackupReplicationSavepointVid = lastBackupReplicationSavepointVid;
        return this;
    }

    @Override
    public boolean getExchangeLogTruncationEnabled()
    {
        return exchangeLogTruncationEnabled;
    }

    @Override
    public JobObject setExchangeLogTruncationEnabled( final boolean exchangeLogTruncationEnabled )
    {
        this.exchangeLogTruncationEnabled = exchangeLogTruncationEnabled;
        return this;
    }

    @Override
    public boolean getSqlLogTruncationEnabled()
    {
        return sqlLogTruncationEnabled;
    }

    @Override
    public JobObject setSqlLogTruncationEnabled( final boolean sqlLogTruncationEnabled )
    {
        this.sqlLogTruncationEnabled = sqlLogTruncationEnabled;
        return this;
    }

    public JobObject.VM_AGENT_STATUS getVmAgentStatus()
    {
        return vmAgentStatus;
    }

    public JobObject setVmAgentStatus( final JobObject.VM_AGENT_STATUS vmAgentStatus )
    {
        this.vmAgentStatus = vmAgentStatus;
        return this;
    }

    public String getTransporterHostVid()
    {
        return transporterHostVid;
    }

    public JobObject setTransporterHostVid( final String transporterHostVid )
    {
        this.transporterHostVid = transporterHostVid;
        return this;
    }

    public Integer getNumberOfCpus()
    {
        return numberOfCpus;
    }

    public JobObject setNumberOfCpus( final Integer numberOfCpus )
    {
        this.numberOfCpus = numberOfCpus;
        return this;
    }

    public Integer getNumberOfCores()
    {
        return numberOfCores;
    }

    public JobObject setNumberOfCores( final Integer numberOfCores )
    {
        this.numberOfCores = numberOfCores;
        return this;
    }

    public Long getMemorySize()
    {
        return memorySize;
    }

    public JobObject setMemorySize( final Long memorySize )
    {
        this.memorySize = memorySize;
        return this;
    }

    public String getTargetVappVid()
    {
        return targetVappVid;
    }

    public JobObject setTargetVappVid( final String targetVappVid )
    {
        this.targetVappVid = targetVappVid;
        return this;
    }

    @Override
    public DateTime getRemoveBoDatetime()
    {
        return removeBoDatetime;
    }

    @Override
    public JobObject setRemoveBoDatetime( final DateTime removeBoDatetime )
    {
        this.removeBoDatetime = removeBoDatetime;
        return this;
    }

    /**
     * Indexes the children by source vid. An empty list returns the shared immutable empty map, so
     * callers must not add to the result; otherwise a new HashMap is built. Children sharing a
     * source vid collapse to the last one in list order: vids a, b, a give two entries, with a
     * mapped to the third child. Reading children loads the lazy collection.
     */
    public Map<String, SourceObject> getChildJobObjectVidToMapping()
    {
        if( children.isEmpty() ) {
            return Collections.emptyMap();
        }

        final Map<String, SourceObject> mappings = new HashMap<>( children.size() );

        for( final SourceObject child : children ) {
            mappings.put( child.getSourceVid(), child );
        }

        return mappings;
    }

    @Override
    public RealtimeRecoveryPoint getSelectedRealtimeRecoveryPoint()
    {
        return selectedRealtimeRecoveryPoint;
    }

    @Override
    public JobObject setSelectedRealtimeRecoveryPoint( final RealtimeRecoveryPoint selectedRealtimeRecoveryPoint )
    {
        this.selectedRealtimeRecoveryPoint = selectedRealtimeRecoveryPoint;
        return this;
    }

    @Override
    public Long getEncryptionPasswordId()
    {
        return encryptionPasswordId;
    }

    public JobObject setEncryptionPasswordId( final Long encryptionPasswordId )
    {
        this.encryptionPasswordId = encryptionPasswordId;
        return this;
    }

    @Override
    public String getExcludedItems()
    {
        return excludedItems;
    }

    @Override
    public SourceObject setExcludedItems( final String excludedItems )
    {
        this.excludedItems = excludedItems;
        return this;
    }

    /**
     * Prints identifiers, names and storage fields only; the collections and byte arrays are left
     * out.
     */
    @Override
    public String toString()
    {
        return "JobObject{"
            + "id=" + id
            + ", position=" + position
            + ", targetLuVid='" + targetLuVid + '\''
            + ", targetLuCurrentVid='" + targetLuCurrentVid + '\''
            + ", sourceVid='" + sourceVid + '\''
            + ", targetVid='" + targetVid + '\''
            + ", targetName='" + targetName + '\''
            + ", savepointVid='" + savepointVid + '\''
            + ", targetStorageVid='" + targetStorageVid + '\''
            + ", targetStorageCurrentVid='" + targetStorageCurrentVid + '\''
            + ", targetStoragePath='" + targetStoragePath + '\''
            + ", targetStorageCurrentPath='" + targetStorageCurrentPath + '\''
            + ", selectedRealtimeRecoveryPointId='" + selectedRealtimeRecoveryPoint + '\''
            + '}';
    }

    public enum VERIFICATION_STATUS
    {
        ACCEPTED, REJECTED
    }

    public enum VM_AGENT_STATUS
    {
        NO_INSTALLED, INSTALLED
    }
}
