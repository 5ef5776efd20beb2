/*
 * A JPA entity for table JobLogicalSteps that records one named step inside a JobExecutionStep:
 * which step it is, its state, processed-item counters, start and finish times, run count and
 * progress figures. Three further columns, whose names tie them to the job execution step, hold a
 * second start time, finish time and state. Field access is declared, so Hibernate reads and
 * writes the fields directly. The setters return this so calls can be chained. The read-write
 * second-level cache holds rows of this entity, and the predicates at the end classify the current
 * state and step.
 */
package com.company.product.services.job.executionStep.model;

import com.company.product.services.core.model.Identifiable;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "JobLogicalSteps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LogicalStep implements Identifiable {
    /**
     * These constants match the Java field names, for use as property names in Criteria or HQL;
     * RUNCOUNT_FIELD is also the column name of runCount.
     */
    public static final String JOB_EXECUTION_STEP_FIELD = "jobExecutionStep";
    public static final String STEP_FIELD = "step";
    public static final String RUNCOUNT_FIELD = "runCount";

    public enum STEP {
        INIT,
        WAIT_FOR_TRANSPORTER,
        APPLY_RETENTION_POLICY,
        COMPLETE,
        MAILBOX_BACKUP_USER_DATA,
        MAILBOX_BACKUP_FOLDER_STRUCTURE,
        MAILBOX_BACKUP_PROCESS_CONTENT,
        MAILBOX_BACKUP_ATTACHMENT,
        ONEDRIVE_BACKUP_DRIVE_METADATA,
        ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
        TEAM_BACKUP_METADATA,
        TEAM_BACKUP_ITEM_METADATA_AND_CONTENT,
        SHAREPOINT_BACKUP_SITE_METADATA,
        SHAREPOINT_BACKUP_LISTS_CONTENT,
        SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT,
        GROUP_BACKUP_DATA,
        CALCULATING_OBJECT_SIZE,
        /**
         * Kept in place to hold the ordinals after it: INIT is 0, and BANDWIDTH_ALLOCATION is 18;
         * removing this constant would make stored 18s read back as SNAPSHOT_CREATION.
         */
        @Deprecated
        GROUP_BACKUP_CONVERSATION_STRUCTURE,
        BANDWIDTH_ALLOCATION,
        SNAPSHOT_CREATION,
        DATA_TRANSFER,
        EXCHANGE_LOGS_TRUNCATION,
        SQL_SERVER_LOGS_TRUNCATION,
        VM_VERIFICATION,
        CHECKPOINT_CREATION,
        SNAPSHOT_DELETION,
        REMOVING_OLD_SNAPSHOTS
    }


    /**
     * Also stored by ordinal, in both state and stateJobExecutionStep, so the same ordering rule
     * applies.
     */
    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED,
    }

    /**
     * The database assigns this on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The join column is non-null, so this must be set before insert. It is lazy, so reading it
     * after the session closes can raise Hibernate's lazy-initialization error.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobExecutionStepId", nullable = false)
    private JobExecutionStep jobExecutionStep;

    /**
     * The two-argument constructor sets step and state, which meets these two not-null columns.
     */
    @Basic
    @Column(name = "Step", nullable = false)
    private STEP step;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Neither constructor sets the two item counters, yet both columns are non-null, so callers
     * must set them before the first insert.
     */
    @Basic
    @Column(name = "ProcessedItem", nullable = false)
    private Long processedItem;

    @Basic
    @Column(name = "NewProcessedItem", nullable = false)
    private Long newProcessedItem;

    /**
     * Stored as epoch milliseconds in a numeric column through the custom Hibernate type, not as a
     * SQL timestamp.
     */
    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    /**
     * These three Integers have nullable columns, so null reads as not yet set.
     */
    @Basic
    @Column(name = RUNCOUNT_FIELD)
    private Integer runCount;

    @Basic
    @Column(name = "processedProgress")
    private Integer processedProgress;

    @Basic
    @Column(name = "maxProgress")
    private Integer maxProgress;

    @Column(name = "startedJobExecutionStep")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startedJobExecutionStep;

    @Column(name = "finishedJobExecutionStep")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finishedJobExecutionStep;

    @Basic
    @Column(name = "stateJobExecutionStep")
    private STATE stateJobExecutionStep;

    /**
     * JPA needs the no-argument constructor to build instances when loading rows.
     */
    public LogicalStep() {
    }

    public LogicalStep(STEP step, STATE state) {
        this.step = step;
        this.state = state;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Before the entity is persisted the id is null, so this returns the text "null".
        return String.valueOf(getId());
    }

    public LogicalStep setId(Long id) {
        this.id = id;
        return this;
    }

    public JobExecutionStep getJobExecutionStep() {
        return jobExecutionStep;
    }

    public LogicalStep setJobExecutionStep(JobExecutionStep jobExecutionStep) {
        this.jobExecutionStep = jobExecutionStep;
        return this;
    }

    public STEP getStep() {
        return step;
    }

    public LogicalStep setStep(STEP step) {
        this.step = step;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public LogicalStep setState(STATE state) {
        this.state = state;
        return this;
    }

    public Long getProcessedItem() {
        return processedItem;
    }

    public LogicalStep setProcessedItem(Long processedItem) {
        this.processedItem = processedItem;
        return this;
    }

    public Long getNewProcessedItem() {
        return newProcessedItem;
    }

    public LogicalStep setNewProcessedItem(Long newProcessedItem) {
        this.newProcessedItem = newProcessedItem;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public LogicalStep setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public DateTime getFinished() {
        return finished;
    }

    public LogicalStep setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public Integer getRunCount() {
        return runCount;
    }

    public LogicalStep setRunCount(Integer runCount) {
        this.runCount = runCount;
        return this;
    }

    public Integer getProcessedProgress() {
        return processedProgress;
    }

    public LogicalStep setProcessedProgress(Integer processedProgress) {
        this.processedProgress = processedProgress;
        return this;
    }

    public Integer getMaxProgress() {
        return maxProgress;
    }

    public LogicalStep setMaxProgress(Integer maxProgress) {
        this.maxProgress = maxProgress;
        return this;
    }

    public DateTime getStartedJobExecutionStep() {
        return startedJobExecutionStep;
    }

    public LogicalStep setStartedJobExecutionStep(DateTime startedJobExecutionStep) {
        this.startedJobExecutionStep = startedJobExecutionStep;
        return this;
    }

    public DateTime getFinishedJobExecutionStep() {
        return finishedJobExecutionStep;
    }

    public LogicalStep setFinishedJobExecutionStep(DateTime finishedJobExecutionStep) {
        this.finishedJobExecutionStep = finishedJobExecutionStep;
        return this;
    }

    public STATE getStateJobExecutionStep() {
        return stateJobExecutionStep;
    }

    public LogicalStep setStateJobExecutionStep(STATE stateJobExecutionStep) {
        this.stateJobExecutionStep = stateJobExecutionStep;
        return this;
    }

    /**
     * Comparing from the constant side means a null state gives false instead of throwing.
     */
    public boolean isRunning() {
        return STATE.RUNNING.equals(getState());
    }

    /**
     * True only for WAITING and RUNNING; STOPPED, FAILED, SUCCEEDED, SKIPPED and a null state all
     * count as finished.
     */
    public boolean isNotFinishState() {
        return STATE.WAITING.equals(getState()) ||
                STATE.RUNNING.equals(getState());
    }

    /**
     * True for six content-processing steps across mail, OneDrive, Teams and SharePoint. Here
     * equals is called on the field, so step must not be null.
     */
    public boolean isProcessExecutionInfo() {
        return this.step.equals(STEP.MAILBOX_BACKUP_PROCESS_CONTENT) ||
                this.step.equals(STEP.MAILBOX_BACKUP_ATTACHMENT) ||
                this.step.equals(STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT) ||
                this.step.equals(STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT) ||

                this.step.equals(STEP.SHAREPOINT_BACKUP_LISTS_CONTENT) ||
                this.step.equals(STEP.SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT);
    }

    @Override
    public String toString() {
        // Calls name() on step and state, so both must be non-null. The output spans several lines
        // and leaves out id, the parent step and the progress fields.
        return "LogicalStep{" +
                "\n step=" + step.name() +
                ",\n state=" + state.name() +
                ",\n started='" + started + '\'' +
                ",\n finished='" + finished + '\'' +
                ",\n processedItem=" + processedItem +
                ",\n newProcessedItem=" + newProcessedItem +
                ",\n runCount=" + runCount +
                '}';
    }
}
