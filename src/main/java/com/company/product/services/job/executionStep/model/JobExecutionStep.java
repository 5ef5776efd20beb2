/*
 * JPA entity that persists one step of a job execution. It ties the step to its parent
 * JobExecution and Job, owns an ordered list of LogicalStep children, and records state, progress,
 * data-transfer counters, timing, verification, tape-waiting details and the transporter modes
 * used. Transporter modes are packed into a single long bitmask. addTransporterMode sets bits in
 * it and getTransporterModes decodes it back into an array. getTotalDuration derives elapsed time
 * from the started and finished timestamps. Most setters return this so calls can be chained. The
 * nested enums define the step and verification lifecycles, with their terminal checks.
 */
package com.company.product.services.job.executionStep.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly and never calls the fluent
 * setters below, so logic added to a setter will not run when a row is loaded. The READ_WRITE
 * second-level cache keeps cached copies of these rows in step with updates made through
 * Hibernate.
 */
@Entity
@Table(name = "JobExecutionSteps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobExecutionStep implements Identifiable {

    /**
     * Distinct powers of two, so that several modes can share one transporterModeFlags value. Rows
     * store the combined number, so changing a bit value changes the meaning of rows already
     * saved.
     */
    private static final long FLAG_SAN = 1;
    private static final long FLAG_LAN = 2;
    private static final long FLAG_HOT_ADD = 4;

    /**
     * Each string is the Java field name, not the column name (e.g. "jobExecution" against column
     * "JobExecution"), so renaming a field without updating its constant makes the constant refer
     * to a field that no longer exists.
     */
    public static final String ID_FIELD = "id";
    public static final String STATE_FIELD = "state";
    public static final String FINISHED_FIELD = "finished";
    public static final String JOB_EXECUTION_FIELD = "jobExecution";
    public static final String JOB_FIELD = "job";
    public static final String SOURCE_VID_FIELD = "sourceVid";
    public static final String STARTED_FIELD = "started";
    public static final String SCHEDULE_ID_FIELD = "scheduleId";

    /**
     * IDENTITY generation means the database assigns the id on insert, so it stays null until the
     * entity is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Every step must belong to an execution; the join column is NOT NULL, so inserting without
     * one fails at the database.
     */
    @ManyToOne
    @JoinColumn(name = "JobExecution", nullable = false)
    private JobExecution jobExecution;

    /**
     * Required like jobExecution above; the step keeps its own link to the Job rather than
     * reaching it through the execution.
     */
    @ManyToOne
    @JoinColumn(name = "Job", nullable = false)
    private Job job;

    /**
     * Inverse side: LogicalStep.jobExecutionStep holds the foreign key, so a child added here
     * without that back-reference set is not linked on save. CascadeType.ALL persists, merges and
     * removes children along with this step. The lazy list loads on first access and needs an open
     * session.
     */
    @OneToMany(mappedBy = "jobExecutionStep", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy(clause = "id ASC")
    private List<LogicalStep> logicalSteps;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * processedItem and newProcessedItem are nullable, unlike progress, so callers must handle
     * null.
     */
    @Basic
    @Column(name = "ProcessedItem", nullable = true)
    private Long processedItem;

    @Basic
    @Column(name = "NewProcessedItem", nullable = true)
    private Long newProcessedItem;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Stored as a millisecond long via the custom Hibernate type; getTotalDuration subtracts these
     * millisecond values.
     */
    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    /**
     * Stored by ordinal like state, so the order of VERIFICATION_STATE constants is part of the
     * stored format.
     */
    @Basic
    @Column(name = "VerificationState", nullable = true)
    private VERIFICATION_STATE verificationState;

    @Basic
    @Column(name = "VerificationScreenshotName", nullable = true)
    private String verificationScreenshotName;

    @Basic
    @Column(name = "Speed", nullable = false)
    private Long speed;

    @Basic
    @Column(name = "DataTransferredUncompressed", nullable = false)
    private Long dataTransferredUncompressed;

    @Basic
    @Column(name = "DataTransferred", nullable = false)
    private Long dataTransferred;

    /**
     * Kept in their own columns next to the DataTransferred pair above; no code in this class
     * derives one pair from the other.
     */
    @Basic
    @Column(name = "DataTransferredUncompressedLastRetry", nullable = false)
    private Long dataTransferredUncompressedLastRetry;

    @Basic
    @Column(name = "DataTransferredLastRetry", nullable = false)
    private Long dataTransferredLastRetry;

    @Basic
    @Column(name = "Duration", nullable = false)
    private Long duration;

    /**
     * Bitmask built from FLAG_SAN, FLAG_LAN and FLAG_HOT_ADD, with 0 meaning no mode. The Lombok
     * setter replaces the whole value and skips the mode check done in addTransporterMode.
     */
    @Getter
    @Setter
    @Basic
    @Column(name = "TransporterModeFlags", nullable = false)
    private Long transporterModeFlags = 0l;


    @Basic
    @Column(name = "SourceTransporterHostVid", nullable = true)
    private String sourceTransporterHostVid;

    @Basic
    @Column(name = "TargetTransporterHostVid", nullable = true)
    private String targetTransporterHostVid;

    @Basic
    @Column(name = "BandwidthLimit", nullable = false)
    private Long bandwidthLimit;

    /**
     * Stored by ordinal, so the order of WAITING_REASON constants is fixed once rows exist.
     */
    @Basic
    @Column(name = "WaitingReason", nullable = true)
    private WAITING_REASON waitingReason;

    @Column(name = "StartedWaiting")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startedWaiting;

    @Basic
    @Column(name = "WaitingForVid", nullable = true)
    private String waitingForVid;

    @Basic
    @Column(name = "WaitingTimeout", nullable = true)
    private Long waitingTimeout;

    /**
     * Nullable Boolean, so it has three states, and unboxing it directly throws when it is null.
     */
    @Basic
    @Column(name = "FullBackup", nullable = true)
    private Boolean fullBackup;

    //field is null if execution is not from schedule
    @Basic
    @Column(name = "ScheduleId", nullable = true)
    private Long scheduleId;

    @Basic
    @Column(name = "skippedItemsCount", nullable = true)
    private Integer skippedItemsCount;


    @Basic
    @Column(name = "skippedItemsReportFileName", nullable = true)
    private String skippedItemsReportFileName;

    /**
     * No nullable attribute, so the JPA default applies and the column accepts null; getRunCount
     * may therefore return null.
     */
    @Basic
    @Column(name = "runCount")
    private Integer runCount;

    /**
     * For a boxed Boolean, Lombok generates getIsTestModeRunning and a void setIsTestModeRunning,
     * unlike the fluent setters in this class.
     */
    @Setter
    @Getter
    @Basic
    @Column(name = "IsTestModeRunning", nullable = true)
    private Boolean isTestModeRunning;

    /**
     * Fluent setter; like the others it only assigns, and the NOT NULL constraint is enforced only
     * when the row is written.
     */
    public JobExecutionStep setJob(final Job job) {
        this.job = job;
        return this;
    }

    public List<LogicalStep> getLogicalSteps() {
        return logicalSteps;
    }

    public JobExecutionStep setLogicalSteps(final List<LogicalStep> logicalSteps) {
        this.logicalSteps = logicalSteps;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public JobExecutionStep setStarted(final DateTime started) {
        this.started = started;
        return this;
    }

    public DateTime getFinished() {

        return finished;
    }

    public JobExecutionStep  setFinished(final DateTime finished) {
        this.finished = finished;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public JobExecutionStep setProgress(final Integer progress) {
        this.progress = progress;
        return this;
    }

    public Long getProcessedItem() {
        return processedItem;
    }

    public JobExecutionStep setProcessedItem(final Long processedItem) {
        this.processedItem = processedItem;
        return this;
    }

    public Long getNewProcessedItem() {
        return newProcessedItem;
    }

    public JobExecutionStep setNewProcessedItem(final Long newProcessedItem) {
        this.newProcessedItem = newProcessedItem;
        return this;
    }

    public Job getJob() {
        return job;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Uses the id as the display name; before persisting, the id is null and String.valueOf
     * returns "null".
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    public JobExecutionStep setId(final Long id) {
        this.id = id;
        return this;
    }

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public JobExecutionStep setJobExecution(final JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public JobExecutionStep setState(final STATE state) {
        this.state = state;
        return this;
    }

    /**
     * Calling equals on the constant, rather than on state, makes this return false instead of
     * throwing when state is null; the two checks below work the same way.
     */
    public boolean isFailed() {
        return com.company.product.services.job.executionStep.model.JobExecutionStep.STATE.FAILED.equals(state);
    }

    public boolean isStopped() {
        return com.company.product.services.job.executionStep.model.JobExecutionStep.STATE.STOPPED.equals(state);
    }

    public boolean isSucceeded() {
        return com.company.product.services.job.executionStep.model.JobExecutionStep.STATE.SUCCEEDED.equals(state);
    }

    public JobExecutionStep setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public VERIFICATION_STATE getVerificationState() {
        return verificationState;
    }

    public JobExecutionStep setVerificationState(final VERIFICATION_STATE verificationState) {
        this.verificationState = verificationState;
        return this;
    }

    public String getVerificationScreenshotName() {
        return verificationScreenshotName;
    }

    public JobExecutionStep setVerificationScreenshotName(final String verificationScreenshotPath) {
        this.verificationScreenshotName = verificationScreenshotPath;
        return this;
    }

    public Long getSpeed() {
        return speed;
    }

    public JobExecutionStep setSpeed(final Long speed) {
        this.speed = speed;
        return this;
    }

    public Long getDataTransferredUncompressed() {
        return dataTransferredUncompressed;
    }

    public JobExecutionStep setDataTransferredUncompressed(final Long dataTransferredUncompressed) {
        this.dataTransferredUncompressed = dataTransferredUncompressed;
        return this;
    }

    public Long getDataTransferred() {
        return dataTransferred;
    }

    public JobExecutionStep setDataTransferred(final Long dataTransferred) {
        this.dataTransferred = dataTransferred;
        return this;
    }

    public Long getDuration() {
        return duration;
    }

    public JobExecutionStep setDuration(final Long duration) {
        this.duration = duration;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public JobExecutionStep setBandwidthLimit(final Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    /**
     * Tests each known bit and collects the matching modes, always in the order SAN, LAN, HOT_ADD.
     * Example: flags 5 (1|4) gives [SAN, HOT_ADD], and 0 gives an empty array. Bits other than 1,
     * 2 and 4 are ignored.
     */
    public JobOptions.TRANSPORTER_MODE[] getTransporterModes() {
        final List<JobOptions.TRANSPORTER_MODE> transporterModes = new ArrayList<>(1);
        if ((transporterModeFlags & FLAG_SAN) == FLAG_SAN) {
            transporterModes.add(JobOptions.TRANSPORTER_MODE.SAN);
        }

        if ((transporterModeFlags & FLAG_LAN) == FLAG_LAN) {
            transporterModes.add(JobOptions.TRANSPORTER_MODE.LAN);
        }

        if ((transporterModeFlags & FLAG_HOT_ADD) == FLAG_HOT_ADD) {
            transporterModes.add(JobOptions.TRANSPORTER_MODE.HOT_ADD);
        }

        return transporterModes.toArray(new JobOptions.TRANSPORTER_MODE[transporterModes.size()]);
    }

    /**
     * ORs in the bit, so adding a mode twice leaves the flags unchanged; flags 2 plus SAN gives 3.
     * A null argument throws NullPointerException from the switch, and any mode other than these
     * three throws FeatureNotSupportedException.
     */
    public JobExecutionStep addTransporterMode(final JobOptions.TRANSPORTER_MODE transporterMode) {
        switch (transporterMode) {
            case SAN:
                transporterModeFlags |= FLAG_SAN;
                break;
            case LAN:
                transporterModeFlags |= FLAG_LAN;
                break;
            case HOT_ADD:
                transporterModeFlags |= FLAG_HOT_ADD;
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported transporter mode: " + transporterMode);
        }

        return this;
    }

    public WAITING_REASON getWaitingReason() {
        return waitingReason;
    }

    public JobExecutionStep setWaitingReason(final WAITING_REASON waitingReason) {
        this.waitingReason = waitingReason;
        return this;
    }

    public DateTime getStartedWaiting() {
        return startedWaiting;
    }

    public JobExecutionStep setStartedWaiting(final DateTime startedWaiting) {
        this.startedWaiting = startedWaiting;
        return this;
    }

    public String getWaitingForVid() {
        return waitingForVid;
    }

    public JobExecutionStep setWaitingForVid(final String waitingForVid) {
        this.waitingForVid = waitingForVid;
        return this;
    }

    public Long getWaitingTimeout() {
        return waitingTimeout;
    }

    public JobExecutionStep setWaitingTimeout(final Long waitingTimeout) {
        this.waitingTimeout = waitingTimeout;
        return this;
    }

    public Integer getRunCount() {
        return runCount;
    }

    public JobExecutionStep setRunCount(final Integer runCount) {
        this.runCount = runCount;
        return this;
    }

    /**
     * True only when the list is non-null and non-empty; the call goes through the getter and so
     * touches the lazy collection.
     */
    public boolean hasLogicalSteps() {
        return !CollectionUtils.isNullOrEmpty(getLogicalSteps());
    }

    public Boolean getFullBackup() {
        return fullBackup;
    }

    public JobExecutionStep setFullBackup(Boolean fullBackup) {
        this.fullBackup = fullBackup;
        return this;
    }

    /**
     * The rule lives in JobUtils; this only passes the step to it.
     */
    public boolean isFailedWithFullBackup() {
        return JobUtils.isFailedWithFullBackup(this);
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public JobExecutionStep setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
        return this;
    }

    public Integer getSkippedItemsCount() {
        return skippedItemsCount;
    }

    public JobExecutionStep setSkippedItemsCount(Integer skippedItemsCount) {
        this.skippedItemsCount = skippedItemsCount;
        return this;
    }


    public String getSourceTransporterHostVid() {
        return sourceTransporterHostVid;
    }

    public JobExecutionStep setSourceTransporterHostVid(final String sourceTransporterHostVid) {
        this.sourceTransporterHostVid = sourceTransporterHostVid;
        return this;
    }

    public String getTargetTransporterHostVid() {
        return targetTransporterHostVid;
    }

    public JobExecutionStep setTargetTransporterHostVid(final String targetTransporterHostVid) {
        this.targetTransporterHostVid = targetTransporterHostVid;
        return this;
    }

    public String getSkippedItemsReportFileName() {
        return skippedItemsReportFileName;
    }

    /**
     * Returns void, unlike the neighbouring setters, so it cannot be used in a call chain.
     */
    public void setSkippedItemsReportFileName(final String skippedItemsReportFileName) {
        this.skippedItemsReportFileName = skippedItemsReportFileName;
    }

    public Long getDataTransferredUncompressedLastRetry() {
        return dataTransferredUncompressedLastRetry;
    }

    public JobExecutionStep setDataTransferredUncompressedLastRetry(Long dataTransferredUncompressedLastRetry) {
        this.dataTransferredUncompressedLastRetry = dataTransferredUncompressedLastRetry;
        return this;
    }

    public Long getDataTransferredLastRetry() {
        return dataTransferredLastRetry;
    }

    public JobExecutionStep setDataTransferredLastRetry(Long dataTransferredLastRetry) {
        this.dataTransferredLastRetry = dataTransferredLastRetry;
        return this;
    }

    /**
     * Gets real duration of the job execution step.
     *
     * @return duration in milliseconds
     */
    public Long getTotalDuration() {
        // A step that has not finished is measured up to the current time, so the result grows
        // between calls while it runs. This value is computed from timestamps and does not read
        // the duration field.
        final DateTime finishDate = getFinished() != null ? getFinished() : DateTime.now();
        final DateTime startDate = getStarted();
        // Without a start time the result is 0, even if finished is set. Example: started at
        // 10:00:00.000 and finished at 10:00:05.500 gives 5500 ms.
        return startDate != null ? (finishDate.getMillis() - getStarted().getMillis()) : 0;
    }

    /**
     * Lists only scalar fields and leaves out logicalSteps, job and jobExecution, so printing a
     * step never reads the lazy collection.
     */
    @Override
    public String toString() {
        return "JobExecutionStep{"
                + "id=" + id
                + ", started=" + started
                + ", finished=" + finished
                + ", state=" + state
                + ", scheduleId=" + scheduleId +
                '}';
    }

    /**
     * The same six constants as STATE, but a separate type with its own stored ordinals.
     */
    public static enum VERIFICATION_STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED;

        /**
         * Only WAITING and RUNNING are non-terminal; a constant added later counts as non-terminal
         * unless it is listed here.
         */
        public boolean isTerminal() {
            return VERIFICATION_STATE.STOPPED == this || VERIFICATION_STATE.FAILED == this || VERIFICATION_STATE.SUCCEEDED == this || VERIFICATION_STATE.SKIPPED == this;
        }
    }

    public static enum WAITING_REASON {
        WAITING_NEW_TAPE,
        WAITING_INSERTED_TAPE,
        TAPE_CARTRIDGE_BUSY,
        DRIVE_BUSY
    }

    /**
     * Stored as an ordinal in the State column, so the order of these constants must not change
     * once rows exist.
     */
    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED;

        /**
         * Static form of the check, which returns false for null instead of throwing, as a call on
         * a null instance would.
         */
        public static boolean isTerminal(STATE state) {
            return STOPPED == state || FAILED == state || SUCCEEDED == state || SKIPPED == state;
        }

        public boolean isTerminal() {
            return STOPPED == this || FAILED == this || SUCCEEDED == this || SKIPPED == this;
        }

        /**
         * Builds a new array on each call, so callers may change it freely. It must list exactly
         * the constants that isTerminal rejects, and adding a constant means updating both.
         */
        public static STATE[] getNonTerminalStates() {
            return new STATE[]{WAITING, RUNNING};
        }
    }
}
