/*
 * Supplies the logical steps a Hyper-V job runs for each job type. Backup and replication share
 * the same ten steps, which run from INIT through data transfer, log truncation, retention and
 * verification to COMPLETE. Every other job type gets null.
 */
package com.company.product.hypervisors.hyperv.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Helper class for handling execution step types defined in {@link LogicalStep.STEP} enum.
 * This class defines list of supported steps for each job type. 
 */
@Service
public class HypervJobExecutionStepIntegration implements JobExecutionStepIntegration {

    /**
     * Dispatches on the job type. A null jobType throws NullPointerException from the enum switch.
     */
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId typeHelper) {
        switch (jobType) {
            case BACKUP:
                return getBackupLogicalSteps(typeHelper);
            case REPLICATION:
                return getReplicationLogicalSteps(typeHelper);
            // Every other job type gets null rather than an empty list.
            default:
                return null;
        }
    }

    /**
     * Ten steps: init, waiting for a transporter, bandwidth allocation, old snapshot removal, data
     * transfer, Exchange and SQL Server log truncation, retention, VM verification and completion.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId typeHelper) {
        return CollectionUtils.arl(LogicalStep.STEP.INIT, LogicalStep.STEP.WAIT_FOR_TRANSPORTER, LogicalStep.STEP.BANDWIDTH_ALLOCATION, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS, LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION, LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                   LogicalStep.STEP.APPLY_RETENTION_POLICY, LogicalStep.STEP.VM_VERIFICATION, LogicalStep.STEP.COMPLETE);
    }

    /**
     * Holds the same ten steps in the same order as the backup list, but as a separate list, so
     * editing one does not change the other.
     */
    private List<LogicalStep.STEP> getReplicationLogicalSteps(HasTypeId typeHelper) {
        return CollectionUtils.arl(LogicalStep.STEP.INIT, LogicalStep.STEP.WAIT_FOR_TRANSPORTER, LogicalStep.STEP.BANDWIDTH_ALLOCATION, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS, LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION, LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                   LogicalStep.STEP.APPLY_RETENTION_POLICY, LogicalStep.STEP.VM_VERIFICATION, LogicalStep.STEP.COMPLETE);
    }

}
