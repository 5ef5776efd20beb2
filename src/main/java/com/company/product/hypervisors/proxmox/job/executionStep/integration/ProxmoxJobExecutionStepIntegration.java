/*
 * Supplies the ordered list of logical steps that a Proxmox job goes through, chosen by job type.
 * Backup and replication return the same ten-step sequence, and every other job type gets null.
 */
package com.company.product.hypervisors.proxmox.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Service for obtaining LogicalSteps of job.
 */
@Service
public class ProxmoxJobExecutionStepIntegration implements JobExecutionStepIntegration {

    /**
     * Callers must handle a null result for any job type other than BACKUP and REPLICATION. Each
     * call builds a fresh list.
     */
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId type) {
        switch (jobType) {
            case BACKUP:
                return getBackupLogicalSteps(type);
            case REPLICATION:
                return getReplicationLogicalSteps(type);
            default:
                return null;
        }
    }

    /**
     * Runs from INIT to COMPLETE. Waiting for the transporter and bandwidth allocation come first,
     * then old snapshot removal before the data transfer. Exchange and SQL Server log truncation,
     * retention and verification follow the transfer.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type) {
        return CollectionUtils.arl(LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE);
    }

    /**
     * Matches the backup sequence step for step but is built separately, so editing one list does
     * not change the other.
     */
    private List<LogicalStep.STEP> getReplicationLogicalSteps(HasTypeId type) {
        return CollectionUtils.arl(LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE);
    }
}
