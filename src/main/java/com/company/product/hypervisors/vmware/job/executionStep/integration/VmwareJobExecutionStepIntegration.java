/*
 * Supplies the ordered list of logical steps for a VMware job. getLogicalSteps switches on the job
 * type and hands off to one of two private builders. Each builder returns a list built by
 * CollectionUtils.arl. Backup and replication return the same ten steps in the same order, and any
 * other job type gets null.
 */
package com.company.product.hypervisors.vmware.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VmwareJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId source) {
        switch (jobType) {
            case BACKUP:
                return getBackupLogicalSteps(source);
            case REPLICATION:
                return getReplicationLogicalSteps(source);
            default:
                // Every job type other than BACKUP and REPLICATION lands here, so callers must
                // cope with a null step list.
                return null;
        }
    }

    /**
     * The source is never consulted, so every backup source gets the same steps, from INIT to
     * COMPLETE.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId source) {
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE
        );
    }

    /**
     * These are the same ten steps in the same order as the backup list, but kept as a separate
     * copy: editing one list does not change the other.
     */
    private List<LogicalStep.STEP> getReplicationLogicalSteps(HasTypeId source) {
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE
        );
    }
}
