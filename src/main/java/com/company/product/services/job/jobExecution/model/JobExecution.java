/*
 * JPA entity for one run of a job, held in Hibernate's second-level cache with read-write
 * concurrency and mapped field by field to the JobExecutions table. Each row references its job
 * many-to-one and owns a summary that is saved and loaded with it. Lombok supplies chaining
 * getters and setters, except where hand-written methods take over: sourceVids is stored as one
 * semicolon-joined string but exposed as an array. Small helpers answer common questions about
 * state, backup type, failover type and site recovery run type, and the nested enums hold the
 * allowed values for the enum-typed columns.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "JobExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class JobExecution implements Identifiable {

    /**
     * Joins the source vid array into the single SourceVids column and splits it back out.
     */
    private static final String SEPARATOR = ";";

    /**
     * Each constant equals the name of the matching field of this entity.
     */
    public static final String JOB_FIELD = "job";
    public static final String STATE_FIELD = "state";
    public static final String STARTED_FIELD = "started";
    public static final String FINISHED_FIELD = "finished";
    public static final String ID_FIELD = "id";

    /**
     * Generated by the database identity column on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "State", nullable = false)
    private JobExecution.STATE state;

    @ManyToOne
    @JoinColumn(name = "Job", nullable = false)
    private Job job;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    /**
     * CascadeType.ALL makes persisting, merging or removing an execution do the same to its
     * summary, and eager fetching loads the summary together with every execution.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "SummaryId", nullable = false)
    private JobExecutionSummary summary;

    @Basic
    @Column(name = "RunType", nullable = false)
    private JobExecution.RUN_TYPE runType;

    @Basic
    @Column(name = "SourceVids", nullable = true)
    private String sourceVids;

    @Basic
    @Column(name = "BackupType", nullable = true)
    private JobExecution.BACKUP_TYPE backupType;

    @Basic
    @Column(name = "FullBackupMode", nullable = true)
    private JobExecution.FULL_BACKUP_MODE fullBackupMode;

    @Column(name = "BackupMethodMode")
    private JobExecution.BACKUP_METHOD_MODE backupMethodMode;

    /**
     * Has no annotations, yet under field access JPA still maps it as a persistent column with a
     * default name.
     */
    private JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;

    @Basic
    @Column(name = "RecoveryTimeObjectiveType", nullable = true)
    private JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    @Basic
    @Column(name = "RecoveryTimeObjective", nullable = true)
    private Integer recoveryTimeObjective;

    @Basic
    @Column(name = "LastBackupObjectStorageVid", nullable = true)
    private String lastBackupObjectStorageVid;

    @Basic
    @Column(name = "FailoverType", nullable = true)
    private JobExecution.FAILOVER_TYPE failoverType;

    @Basic
    @Column(name = "StoppedByUserId", nullable = true)
    private Long stoppedByUserId;

    @Basic
    @Column(name = "UseLastRunSavepointRetentionSetting", nullable = false)
    private Boolean useLastRunSavepointRetentionSetting;

    @Basic
    @Column(name = "CustomKeepSavepointCount", nullable = true)
    private Integer customKeepSavepointCount;

    @Basic
    @Column(name = "CustomKeepSavepointType", nullable = true)
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    @Basic
    @Column(name = "JobExecutionScheduleId", nullable = true)
    private Long jobExecutionScheduleId;

    @Basic
    @Column(name = "JobPriority", nullable = true)
    private Integer jobPriority;

    @Basic
    @Column(name = "IsResume", nullable = true)
    private Boolean isResume;

    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * Returns void, unlike the chained setters Lombok generates for the other fields.
     */
    public void setId(Long id) {
        this.id = id;
    }

    // Helper methods

    @Override
    public String getName() {
        return name;
    }

    /**
     * Compares from the constant side, so a null state yields false.
     */
    public boolean isSucceeded() {
        return JobExecution.STATE.SUCCEEDED.equals(state);
    }

    /**
     * Lombok generates no getter or setter for sourceVids because these methods share their names;
     * a stored "a;b" comes back as {"a", "b"} and a null column as null.
     */
    public String[] getSourceVids() {
        return sourceVids == null ? null : sourceVids.split(SEPARATOR);
    }

    public JobExecution setSourceVids(String[] sourceVids) {
        // Joining {"a", "b"} stores "a;b"; a null array clears the column instead of storing a
        // string.
        this.sourceVids = sourceVids == null ? null : StringUtils.join(sourceVids, SEPARATOR);
        return this;
    }

    public boolean isPlannedFailover() {
        return this.failoverType == FAILOVER_TYPE.PLANNED_FAILOVER;
    }

    public boolean isTestSiteRecovery() {
        return SITE_RECOVERY_RUN_TYPE.TEST == siteRecoveryRunType;
    }

    public boolean isFullBackup() {
        return backupType != null && backupType == BACKUP_TYPE.FULL;
    }

    @Override
    public String toString() {
        // Reads job.getName(), so the job must be set before calling this.
        return "JE for job=" + job.getName() + ", started=" + started + ", state=" + state
                + ", useLastRunSavepointRetentionSetting=" + useLastRunSavepointRetentionSetting
                + ", customKeepSavepointCount=" + customKeepSavepointCount + ", customKeepSavepointType="
                + customKeepSavepointType + ", jobExecutionScheduleId=" + jobExecutionScheduleId + ", isResume="
                + isResume;
    }

    /**
     * Declaration order matters for the stored ordinal values described on the state field.
     */
    public enum STATE {
        CREATED, RUNNING, STOPPED, FAILED, SUCCEEDED, SKIPPED;

        /**
         * CREATED and RUNNING are the only non-terminal states; a null state also returns false.
         */
        public static boolean isTerminal(JobExecution.STATE state) {
            return JobExecution.STATE.STOPPED == state || JobExecution.STATE.FAILED == state || JobExecution.STATE.SUCCEEDED == state || JobExecution.STATE.SKIPPED == state;
        }

        public static boolean isJustCreated(JobExecution.STATE state) {
            return JobExecution.STATE.CREATED == state;
        }


    }

    public enum RUN_TYPE {
        ALL, NOT_PROCESSED_ON_LAST_RUN, SPECIFIC
    }

    public enum BACKUP_TYPE {
        INCREMENTAL, FULL
    }

    public enum FULL_BACKUP_MODE {
        SYNTHETIC, ACTIVE
    }

    public enum BACKUP_METHOD_MODE {
        NORMAL, STORAGE_SNAPSHOT
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        TEST, RUN
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE, HOUR
    }

    public enum FAILOVER_TYPE {
        PLANNED_FAILOVER, EMERGENCY_FAILOVER
    }
}
