/*
 * Supplies the progress steps for a NAS job, chosen by the job type alone; the type argument is
 * never consulted.
 */
package com.company.product.hypervisors.nas.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The logical steps of NAS jobs. File shares are only backed up; other job types have no steps
 * (null).
 */
@Service
public class NasJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId type) {
        // The six steps run from INIT to COMPLETE; BackupEnforcePreconditions reports INIT as its
        // finish step, which ties it to the first entry here.
        if (jobType == Job.TYPE.BACKUP) {
            return CollectionUtils.arl(LogicalStep.STEP.INIT,
                    LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                    LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                    LogicalStep.STEP.DATA_TRANSFER,
                    LogicalStep.STEP.APPLY_RETENTION_POLICY,
                    LogicalStep.STEP.COMPLETE);
        }
        // Callers must handle null here, because no empty list is ever returned.
        return null;
    }
}
