/*
 * Tells the job execution framework which logical steps a job runs through for this integration.
 * Backup jobs get a fixed seven-step sequence, from init through transporter wait, bandwidth
 * allocation, old snapshot removal, data transfer and retention to complete.
 */
package com.company.product.hypervisors.nutanix.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NutanixJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId item) {
        // Only BACKUP has a step list; every other job type gets null rather than an empty list.
        switch (jobType) {
            case BACKUP:
                return getBackupLogicalSteps(item);
            default:
                return null;
        }
    }

    /**
     * The array order is the step order reported to the framework.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId item) {
        return CollectionUtils.arl(new LogicalStep.STEP[]{LogicalStep.STEP.INIT, LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.COMPLETE});
    }
}
