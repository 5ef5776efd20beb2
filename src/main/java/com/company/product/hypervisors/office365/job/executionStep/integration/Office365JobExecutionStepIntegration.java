/*
 * Maps a job type and an Office 365 object type to the ordered list of logical steps that a job of
 * that kind goes through. Only backup jobs are handled: getLogicalSteps casts the type id to
 * Office365Constants.TYPE and delegates to getBackupLogicalSteps, which returns a fixed sequence
 * for each object type. Every listed sequence starts with INIT, WAIT_FOR_TRANSPORTER and
 * CALCULATING_OBJECT_SIZE and ends with APPLY_RETENTION_POLICY and COMPLETE; only the middle steps
 * differ between object types.
 */
package com.company.product.hypervisors.office365.job.executionStep.integration;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class Office365JobExecutionStepIntegration implements JobExecutionStepIntegration {

    /**
     * Any job type other than BACKUP returns null, so callers must handle a missing step list. For
     * BACKUP, hasTypeId must be an Office365Constants.TYPE or the cast throws ClassCastException,
     * and a null job type or type id ends in a NullPointerException from a switch.
     */
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, HasTypeId hasTypeId) {
        switch (type) {
            case BACKUP:
                return getBackupLogicalSteps((Office365Constants.TYPE) hasTypeId);
            default:
                return null;
        }
    }

    /**
     * Object types without a case below return null, the same result as a non-backup job.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(Office365Constants.TYPE type) {
        switch (type) {
            // A group backup runs its own GROUP_BACKUP_DATA step, then the mailbox
            // folder-structure, content and attachment steps, then the OneDrive item step.
            case OFFICE365_GROUP:
                return CollectionUtils.arl(
                        LogicalStep.STEP.INIT,
                        LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                        LogicalStep.STEP.CALCULATING_OBJECT_SIZE,
                        LogicalStep.STEP.GROUP_BACKUP_DATA,
                        LogicalStep.STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE,
                        LogicalStep.STEP.MAILBOX_BACKUP_PROCESS_CONTENT,
                        LogicalStep.STEP.MAILBOX_BACKUP_ATTACHMENT,
                        LogicalStep.STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
                        LogicalStep.STEP.APPLY_RETENTION_POLICY,
                        LogicalStep.STEP.COMPLETE
                );
            // A mailbox backup starts its middle section with MAILBOX_BACKUP_USER_DATA where a
            // group has GROUP_BACKUP_DATA, then runs the same three mailbox steps.
            case OFFICE365_EXCHANGE_MAILBOX:
                return CollectionUtils.arl(
                        LogicalStep.STEP.INIT,
                        LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                        LogicalStep.STEP.CALCULATING_OBJECT_SIZE,
                        LogicalStep.STEP.MAILBOX_BACKUP_USER_DATA,
                        LogicalStep.STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE,
                        LogicalStep.STEP.MAILBOX_BACKUP_PROCESS_CONTENT,
                        LogicalStep.STEP.MAILBOX_BACKUP_ATTACHMENT,
                        LogicalStep.STEP.APPLY_RETENTION_POLICY,
                        LogicalStep.STEP.COMPLETE
                );
            // Drive metadata is backed up before item metadata and content.
            case OFFICE365_ONE_DRIVE:
                return CollectionUtils.arl(
                        LogicalStep.STEP.INIT,
                        LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                        LogicalStep.STEP.CALCULATING_OBJECT_SIZE,
                        LogicalStep.STEP.ONEDRIVE_BACKUP_DRIVE_METADATA,
                        LogicalStep.STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
                        LogicalStep.STEP.APPLY_RETENTION_POLICY,
                        LogicalStep.STEP.COMPLETE
                );
            // Team metadata is backed up before the team's item metadata and content.
            case OFFICE365_TEAM:
                return CollectionUtils.arl(
                        LogicalStep.STEP.INIT,
                        LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                        LogicalStep.STEP.CALCULATING_OBJECT_SIZE,
                        LogicalStep.STEP.TEAM_BACKUP_METADATA,
                        LogicalStep.STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT,
                        LogicalStep.STEP.APPLY_RETENTION_POLICY,
                        LogicalStep.STEP.COMPLETE
                );
            // Site metadata is backed up first, then list content, then document library content.
            case OFFICE365_SHARE_POINT:
                return CollectionUtils.arl(
                        LogicalStep.STEP.INIT,
                        LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                        LogicalStep.STEP.CALCULATING_OBJECT_SIZE,
                        LogicalStep.STEP.SHAREPOINT_BACKUP_SITE_METADATA,
                        LogicalStep.STEP.SHAREPOINT_BACKUP_LISTS_CONTENT,
                        LogicalStep.STEP.SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT,
                        LogicalStep.STEP.APPLY_RETENTION_POLICY,
                        LogicalStep.STEP.COMPLETE
                );
            default:
                return null;
        }
    }

}
