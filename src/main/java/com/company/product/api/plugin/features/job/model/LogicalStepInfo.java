/*
 * Describes one step's progress and is sent in lists through
 * JobProgressListener.reportLogicalSteps. It is built empty and filled by chained setters, so
 * unset dates and counters stay null. Because conversion to the product's steps and states goes by
 * name, renaming a constant breaks it.
 */
package com.company.product.api.plugin.features.job.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A plugin's report on one logical step of a job object's run. The step and state names match
 * the product's logical steps, which they are converted to by name.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class LogicalStepInfo {

    /**
     * Holds steps of several workloads in one enum: generic steps such as INIT, COMPLETE and
     * DATA_TRANSFER sit next to mailbox, OneDrive, Teams, SharePoint and VM steps.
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

    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    private STEP step;
    private STATE state;
    /**
     * Joda-Time values that stay null if never set.
     */
    private DateTime startedDate;
    private DateTime finishedDate;
    /**
     * processedItem and newProcessedItem are boxed, so either may be null and must be checked
     * before unboxing.
     */
    private Long processedItem;
    private Long newProcessedItem;
}
