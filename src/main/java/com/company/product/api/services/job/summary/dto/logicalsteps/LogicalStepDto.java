/*
 * Describes one logical step of an object's run: which step, its state, the item counts, times,
 * run count and progress. It also carries the start, end, state and duration of the execution step
 * that contains it. The duration fields are primitives and read 0 when not set.
 */
package com.company.product.api.services.job.summary.dto.logicalsteps;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A step of a job object's run, its state and progress, and the state of the run step it is in.
 */
@Data
@Accessors(chain = true)
public class LogicalStepDto {

    private Long id;
    private STEP step;
    private STATE state;
    /**
     * Boxed, so null means no count, not zero.
     */
    private Long processedItem;
    private Long newProcessedItem;
    private DateTime started;
    private DateTime finished;
    private Integer runCount;
    /**
     * processedProgress is read against maxProgress; both are boxed and can be null.
     */
    private Integer processedProgress;
    private Integer maxProgress;
    private DateTime startedJobExecutionStep;
    private DateTime finishedJobExecutionStep;
    /**
     * Uses the same STATE enum as the step's own state.
     */
    private STATE stateJobExecutionStep;
    /**
     * duration is the step's own time and durationJobExecutionStep is the time of the enclosing
     * step.
     */
    private long duration;
    private long durationJobExecutionStep;

    /**
     * Lists every step kind that a job object's run can report.
     */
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
     * It has the same constants as the step-level enums in SiteRecoveryActionExecutionInfo, but it
     * is a separate type.
     */
    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }
}
