/*
 * Persistent model of one job, mapped by JPA/Hibernate to the "Jobs" table. It holds the job's
 * kind, target storage, enable and licence flags, status and timestamps. It also owns child rows:
 * schedules, options, statistics, containers, objects, site-recovery actions and a policy rule
 * group. Most setters return this, so a job can be built in one chained expression. A few read
 * methods combine fields: processing eligibility is enabled and licensed together, the job's time
 * zone comes from its first schedule, and the kind helpers classify the job by type plus target
 * storage type. Saving a job also writes its cascaded children; childObjects is the one collection
 * that is not cascaded.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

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
 * Field access means Hibernate reads and writes the fields directly and skips the accessors. So
 * the null-to-false mapping in getHasChangedSavepointRetentionSettingSinceLastRun affects callers
 * only, never the stored column. READ_WRITE puts loaded jobs in the second-level cache, and
 * updates made through Hibernate keep that cache consistent.
 */
@Entity
@Table(name = "Jobs") @Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Job implements Identifiable, IdentifiableUuid, Hierarchical, Comparable<Job>, HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup {
    public enum TYPE {
        REPLICATION,
        BACKUP,
        RECOVERY_VMS,
        RECOVERY_FILES,
        RECOVERY_OBJECTS,
        BACKUP_COPY,
        FLASH_BOOT,
        REPLICA_FAILOVER,
        SITE_RECOVERY,
        REPLICA_FAILBACK,
        RECOVERY_VMS_FROM_TAPE,
        RECOVERY_ORACLE_DATABASE,
        REAL_TIME_REPLICATION,
        REAL_TIME_REPLICA_FAILOVER,
        RECOVERY_BACKUPS_FROM_TAPE,
        FILE_LEVEL
    }

    /**
     * Persisted by ordinal like TYPE, so new constants belong at the end.
     */
    public enum STATUS {
        OK, FAILED, RUNNING, STOPPED
    }

    /**
     * Only TENANT_DISABLE is tested in this class, by getMustBeEnabled.
     */
    public enum DISABLE_REASON {
        USER, AUTO, TENANT_DISABLE, NONE, TENANT_ENABLE
    }

    public enum FILTER_TYPE {
        SOURCES, TARGETS, ALL
    }

    /**
     * Read together with TYPE by the kind helpers. For example BACKUP_COPY with TAPE is a copy to
     * tape, while RECOVERY_VMS_FROM_TAPE with NEW_VM is a restore to a VM.
     */
    public enum TARGET_STORAGE_TYPE {
        DISK, TAPE, NEW_VM
    }

    /**
     * Each string equals the name of a field declared below, so renaming such a field means
     * updating its constant to match.
     */
    public static final String STATUS_FIELD = "status";
    public static final String GROUP_FIELD = "group";
    public static final String HV_TYPE_FIELD = "hvType";
    public static final String NAME_FIELD = "name";
    public static final String TYPE_FIELD = "type";
    public static final String UUID_FIELD = "uuid";
    public static final String SCHEDULE_RETENTION_FIELD = "scheduleRetention";

    /**
     * IDENTITY means the database assigns the id on insert, so a job that has not yet been
     * persisted has a null id.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "Id")
    private Long id;
    @Basic @Column(name = "Uuid", nullable=true)
    private String uuid;
    @Basic @Column(name = "Name", nullable = false)
    private String name;
    @Basic @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;
    @Basic @Column(name = "Type", nullable = false)
    private TYPE type;
    @Basic @Column(name = "TargetStorageType", nullable = false)
    private TARGET_STORAGE_TYPE targetStorageType;
    @Basic @Column(name = "LastBackupObjectStorageVid", nullable=true)
    private String lastBackupObjectStorageVid;
    /**
     * The column is non-null. getEnabledForProcessing and getMustBeEnabled unbox this field and
     * would throw NullPointerException while it is still null on an unsaved job.
     */
    @Basic @Column(name = "Enabled", nullable = false)
    private Boolean enabled;
    @Basic @Column(name = "DisableReason", nullable = false)
    private DISABLE_REASON disableReason;
    @Basic @Column(name = "Licensed", nullable = false)
    private Boolean licensed;
    @Basic @Column(name = "Edited", nullable = false)
    private Boolean edited;
    @Basic @Column(name = "Status", nullable = false)
    private STATUS status;
    /**
     * Lazily loaded and nullable. getParent returns this field, so a job with no group reports a
     * null parent in the hierarchy.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId", nullable=true)
    private Group group;
    /**
     * Kept in Position order, and the first element supplies the job's time zone. orphanRemoval
     * deletes a schedule row as soon as it is taken out of this list.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false) @OrderBy(clause = "Position ASC")
    private List<JobScheduleProperties> jobSchedules;
    /**
     * Loaded together with the job. hasEditChanges and isUseJobRetention dereference it without a
     * null check.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "JobOptionsId", nullable=false)
    private JobOptions jobOptions;
    /**
     * Lazy, so resolveRunCount may trigger a load and needs an open session when the job is
     * detached.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "StatisticsId", nullable=false)
    private JobStatistics statistics;
    /**
     * Cascade ALL with orphanRemoval: removing a container from the list deletes its row on flush.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable=false) @OrderBy(clause = "id ASC")
    private List<JobContainer> containers;
    /**
     * Ordered by id. This is the list that addObject, addSourceObject and hasEditChanges all
     * operate on.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable=false) @OrderBy(clause = "id ASC")
    private List<JobObject> objects;
    /**
     * No cascade, so these rows are neither saved nor deleted along with the job and must be
     * persisted on their own. Unlike the other collections it starts as an empty list instead of
     * null.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<ChildJobObject> childObjects = new ArrayList<>();
    /**
     * Ordered by position and owned by the job: cascade and orphan removal apply.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable=false)
    @OrderBy(clause = "position ASC")
    private List<SiteRecoveryAction> actions;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true)
    private PolicyRuleGroup policyRuleGroup;

    /**
     * The custom Hibernate type stores these DateTime values as a long count of milliseconds.
     */
    @Column(name = "Added") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
    @Column(name = "Updated") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
    @Column(name = "Viewed") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Basic @Column(name = "OriginalLocations", nullable=true)
    private String originalLocations;

    @Column(name = "EnabledSince")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime enabledSince;

    @Basic @Column(name = "SaveSlot", nullable=true)
    private String saveSlot;

    @Basic @Column(name = "ScheduleRetention", nullable=false)
    private Boolean scheduleRetention;

    @Basic @Column(name = "PrioritySchedule", nullable=false)
    private Boolean prioritySchedule;

    /**
     * Nullable. The getter turns a stored null into false.
     */
    @Basic @Column(name = "HasChangedSavepointRetentionSettingSinceLastRun", nullable=true)
    private Boolean hasChangedSavepointRetentionSettingSinceLastRun;

    @Basic @Column(name = "FromBackup", nullable=true)
    private Boolean fromBackup;

    @Basic @Column(name = "MergeJobSlot", nullable=true)
    private String mergeJobSlot;

    @Basic @Column(name = "HasAzurePageBlobRepository")
    private Boolean hasAzurePageBlobRepository;

    public Boolean getEdited() {
        return edited;
    }

    public Job setEdited(Boolean edited) {
        this.edited = edited;
        return this;
    }

    /**
     * The owning group is the parent in the Hierarchical tree.
     */
    @Override
    public Hierarchical getParent() {
        return group;
    }

    /**
     * Every job reports itself accessible, whatever its state.
     */
    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return Hierarchical.CONDITION.NORMAL;
    }

    /**
     * The condition is fixed at NORMAL by getCondition, so any attempt to change it throws.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Long getId() {
        return id;
    }

    public TYPE getType() {
        return type;
    }

    public Job setType(TYPE type) {
        this.type = type;
        return this;
    }

    public TARGET_STORAGE_TYPE getTargetStorageType() {
        return targetStorageType;
    }

    public Job setTargetStorageType(TARGET_STORAGE_TYPE targetStorageType) {
        this.targetStorageType = targetStorageType;
        return this;
    }

    public String getLastBackupObjectStorageVid() {
        return lastBackupObjectStorageVid;
    }

    public Job setLastBackupObjectStorageVid(final String lastBackupObjectStorageVid) {
        this.lastBackupObjectStorageVid = lastBackupObjectStorageVid;
        return this;
    }

    public Job setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Job setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Job setName(final String name) {
        this.name = name;
        return this;
    }

    public DISABLE_REASON getDisableReason() {
        return disableReason;
    }

    public Job setDisableReason(final DISABLE_REASON disableReason) {
        this.disableReason = disableReason;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Job setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Job setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public Job setViewed(final DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public List<JobScheduleProperties> getJobSchedules() {
        return jobSchedules;
    }

    public Job setJobSchedules(final List<JobScheduleProperties> jobSchedules) {
        this.jobSchedules = jobSchedules;
        return this;
    }

    /**
     * Returns true at the first schedule whose enabled flag is set and false for an empty list. A
     * null schedule list, or a null enabled flag, throws NullPointerException.
     */
    public boolean hasEnabledSchedules() {
        for (JobScheduleProperties jobSchedule : jobSchedules) {
            if (jobSchedule.getEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Current time expressed in the zone chosen by resolveTimezone.
     */
    public DateTime getCurrentTimeInJobTz() {
        return DatetimeUtils.getCurrentDatetimeInTz(resolveTimezone());
    }

    /**
     * With no schedules this returns the JVM default zone ID. Otherwise it uses the first
     * schedule's zone in Position order, and later schedules are ignored even if they differ.
     */
    public String resolveTimezone() {
        return jobSchedules.isEmpty() ? TimeZone.getDefault().getID() : jobSchedules.get(0).resolveTimezone();
    }

    /**
     * Clears the next run, next triggered run and its type on each schedule. The chain works
     * because each of those setters returns the schedule itself.
     */
    public Job resetSchedules() {
        for (JobScheduleProperties jobSchedule : jobSchedules) {
            jobSchedule.setNextRun(null).setNextTriggeredRun(null).setNextTriggeredRunType(null);
        }

        return this;
    }

    public JobOptions getJobOptions() {
        return jobOptions;
    }

    public Job setJobOptions(JobOptions jobOptions) {
        this.jobOptions = jobOptions;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public Job setHvType(final CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    /**
     * Converts the raw value through HvType.getByValue. What an unknown string produces depends on
     * that method.
     */
    public Job setHvType(final String hvType) {
        this.hvType = CommonConstants.HvType.getByValue(hvType);
        return this;
    }

    public Group getGroup() {
        return group;
    }

    public Job setGroup(Group group) {
        this.group = group;
        return this;
    }

    public Job setEnabled(final Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public JobStatistics getStatistics() {
        return statistics;
    }

    public Job setStatistics(final JobStatistics statistics) {
        this.statistics = statistics;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public Job setStatus(final STATUS status) {
        this.status = status;
        return this;
    }

    public Boolean getLicensed() {
        return licensed;
    }

    public Job setLicensed(Boolean licensed) {
        this.licensed = licensed;
        return this;
    }

    @Override
    public List<JobContainer> getContainers() {
        return containers;
    }

    public Job setContainers(final List<JobContainer> containers) {
        this.containers = containers;
        return this;
    }

    @Override
    @Deprecated
    public List<JobObject> getObjects() {
        return objects;
    }

    public Job setObjects(final List<JobObject> objects) {
        this.objects = objects;
        return this;
    }

    /**
     * Creates the list on first use, so this works on a new job before setObjects has been called.
     */
    public Job addObject(@NN JobObject object) {
        if (objects == null) {
            objects = new ArrayList<JobObject>();
        }
        objects.add(object);
        return this;
    }

    /**
     * Creates the list on first use like addObject. The added child is not saved with the job
     * because the mapping has no cascade.
     */
    public Job addChildJobObject(@NN ChildJobObject childJobObject) {
        if (childObjects == null) {
            childObjects = new ArrayList<>();
        }
        childObjects.add(childJobObject);
        return this;
    }

    public List<ChildJobObject> getChildObjects() {
        return childObjects;
    }

    public void setChildObjects(List<ChildJobObject> childObjects) {
        this.childObjects = childObjects;
    }

    /**
     * Unlike addObject this does not create the list, so objects must already be set or loaded.
     * Any SourceObject that is not a JobObject causes a ClassCastException.
     */
    @Override
    public void addSourceObject(SourceObject sourceObject) {
        objects.add((JobObject) sourceObject);
    }

    /**
     * The new JobObject is detached from this job until it is passed to addSourceObject.
     */
    @Override
    public SourceObject createNewSourceObject() {
        return new JobObject();
    }

    public List<SiteRecoveryAction> getActions()
    {
        return actions;
    }

    public Job setActions(final List<SiteRecoveryAction> actions) {
        this.actions = actions;
        return this;
    }

    @Override
    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public Job setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public String getOriginalLocations() {
        return originalLocations;
    }

    public Job setOriginalLocations(final String originalLocations) {
        this.originalLocations = originalLocations;
        return this;
    }

    public DateTime getEnabledSince() {
        return enabledSince;
    }

    public Job setEnabledSince(DateTime enabledSince) {
        this.enabledSince = enabledSince;
        return this;
    }

    public String getSaveSlot() {
        return saveSlot;
    }

    public Job setSaveSlot(String saveSlot) {
        this.saveSlot = saveSlot;
        return this;
    }

    public String getMergeJobSlot() {
        return mergeJobSlot;
    }

    public Job setMergeJobSlot(String mergeJobSlot) {
        this.mergeJobSlot = mergeJobSlot;
        return this;
    }

    public Boolean getScheduleRetention() {
        return scheduleRetention;
    }

    public Job setScheduleRetention(Boolean scheduleRetention) {
        this.scheduleRetention = scheduleRetention;
        return this;
    }

    public Boolean getPrioritySchedule() {
        return prioritySchedule;
    }

    public Job setPrioritySchedule(Boolean prioritySchedule) {
        this.prioritySchedule = prioritySchedule;
        return this;
    }

    /**
     * Null, which is allowed by the nullable column, is reported as false.
     */
    public Boolean getHasChangedSavepointRetentionSettingSinceLastRun() {
        if (hasChangedSavepointRetentionSettingSinceLastRun == null) {
            return false;
        } else {
            return hasChangedSavepointRetentionSettingSinceLastRun;
        }
    }

    public Job setHasChangedSavepointRetentionSettingSinceLastRun(Boolean hasChangedRetentionSettingSinceLastRun) {
        this.hasChangedSavepointRetentionSettingSinceLastRun = hasChangedRetentionSettingSinceLastRun;
        return this;
    }

    public Boolean getFromBackup() {
        return fromBackup;
    }

    public Job setFromBackup(Boolean fromBackup) {
        this.fromBackup = fromBackup;
        return this;
    }

    public Boolean getHasAzurePageBlobRepository() {
        return hasAzurePageBlobRepository;
    }

    public Job setHasAzurePageBlobRepository(Boolean hasAzurePageBlobRepository) {
        this.hasAzurePageBlobRepository = hasAzurePageBlobRepository;
        return this;
    }

    /**
     * Checks the options first and then each object, stopping at the first change found. Both
     * jobOptions and objects must be non-null.
     */
    public boolean hasEditChanges() {
        if (getJobOptions().hasEditChanges()) {
            return true;
        }

        for (JobObject jo : getObjects()) {
            if (jo.hasEditChanges()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both flags must be true. For example, enabled true with licensed false gives false. A null
     * in either flag throws on unboxing.
     */
    public Boolean getEnabledForProcessing() {
        return enabled && licensed;
    }

    public Boolean getEnabledState() {
        return enabled;
    }

    /**
     * True only for a disabled job whose disable reason is TENANT_DISABLE. A disabled job with
     * reason USER gives false.
     */
    public boolean getMustBeEnabled() {
        return !enabled
                && DISABLE_REASON.TENANT_DISABLE == disableReason;
    }

    /**
     * Delegates to the lazily loaded statistics entity.
     */
    public Integer resolveRunCount() {
        return statistics.getRunCount();
    }

    /**
     * Helpers
     */

    public boolean isBackupJob() {
        return TYPE.BACKUP.equals(type);
    }

    public boolean isSiteRecovery() {
        return TYPE.SITE_RECOVERY.equals(type);
    }

    /**
     * Counts RECOVERY_VMS and FLASH_BOOT, plus RECOVERY_VMS_FROM_TAPE only when the target is
     * NEW_VM. For example RECOVERY_VMS_FROM_TAPE with target DISK is not a recovery job.
     */
    public boolean isRecoveryJob() {
        return TYPE.RECOVERY_VMS.equals(type) || TYPE.FLASH_BOOT.equals(type)
                || isRecoveryTapeBackupToVm();
    }

    /**
     * Gives the same result as isBackupCopyRepositoryToTape.
     */
    public boolean isBackupCopyToTape() {
        return TYPE.BACKUP_COPY == type && TARGET_STORAGE_TYPE.TAPE == targetStorageType;
    }

    public boolean isRecoveryTapeBackup() {
        return isRecoveryVmsFromTape() || isRecoveryBackupsFromTape();
    }

    private boolean isRecoveryVmsFromTape() {
        return getType() == Job.TYPE.RECOVERY_VMS_FROM_TAPE;
    }

    private boolean isRecoveryBackupsFromTape() {
        return getType() == Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE;
    }

    public boolean isTapeBackupRelated() {
        return isBackupCopyToTape() || isRecoveryTapeBackup();
    }

    public boolean isBackupCopyJob() {
        return TYPE.BACKUP_COPY.equals(type);
    }

    public boolean isReplicationJob() {
        return TYPE.REPLICATION.equals(type);
    }

    public boolean isBackupCopyRepositoryToRepository() {
        return isBackupCopyJob() && getTargetStorageType() == TARGET_STORAGE_TYPE.DISK;
    }

    public boolean isBackupCopyRepositoryToTape() {
        return isBackupCopyJob() && getTargetStorageType() == TARGET_STORAGE_TYPE.TAPE;
    }

    /**
     * VM restores from tape count only with a DISK target. RECOVERY_BACKUPS_FROM_TAPE counts
     * whatever its target storage type.
     */
    public boolean isRecoveryTapeBackupToRepository() {
        return (isRecoveryVmsFromTape() && getTargetStorageType() == TARGET_STORAGE_TYPE.DISK)
                || isRecoveryBackupsFromTape();
    }

    public boolean isRecoveryTapeBackupToVm() {
        return isRecoveryVmsFromTape() && getTargetStorageType() == TARGET_STORAGE_TYPE.NEW_VM;
    }

    /**
     * True whenever schedule retention is off. Otherwise it needs a max savepoint count above zero
     * and a retention mode that is null or RULESET. Examples: scheduleRetention true, max 5 and
     * mode RULESET gives true; max 0 or max null gives false.
     */
    public boolean isUseJobRetention() {
        return !getScheduleRetention()
                || (getJobOptions().getMaxSavepointCount() != null
                    && getJobOptions().getMaxSavepointCount().intValue() > 0
                && (getJobOptions().getSavepointRetentionMode() == null
                || getJobOptions().getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.RULESET));
    }

    /**
     * Orders jobs by name alone using case-sensitive String order, so two distinct jobs with the
     * same name compare as 0. A null name throws.
     */
    @Override
    public int compareTo(final Job other) {
        return getName().compareTo(other.getName());
    }

    /**
     * Prints scalar fields only, so logging a job does not touch its lazy associations.
     */
    @Override
    public String toString() {
        return "Job{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", hvType=" + hvType +
                ", type=" + type +
                ", targetStorageType=" + targetStorageType +
                ", enabled=" + enabled +
                ", licensed=" + licensed +
                ", edited=" + edited +
                ", status=" + status +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
