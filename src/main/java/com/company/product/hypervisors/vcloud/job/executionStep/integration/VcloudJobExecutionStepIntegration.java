/*
 * Gives the ordered logical steps that vCloud backup jobs show.
 */
package com.company.product.hypervisors.vcloud.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The steps a vCloud job shows, in order. vCloud jobs back up vApps and VMs; other job types have
 * no steps of their own here.
 */
@Service("vcloudJobExecutionStepIntegration")
public class VcloudJobExecutionStepIntegration implements JobExecutionStepIntegration {

    /**
     * typeHelper is not used. A null jobType throws NullPointerException at the switch.
     */
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId typeHelper) {
        switch (jobType) {
            case BACKUP:
                // The list order is the order the steps are shown, from INIT to COMPLETE, with the
                // old-snapshot removal coming before data transfer.
                return CollectionUtils.arl(LogicalStep.STEP.INIT, LogicalStep.STEP.WAIT_FOR_TRANSPORTER, LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                        LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS, LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                        LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION, LogicalStep.STEP.APPLY_RETENTION_POLICY, LogicalStep.STEP.COMPLETE);
            default:
                // Any other job type gets null, not an empty list.
                return null;
        }
    }
}
