/*
 * Supplies the ordered logical steps for each job type. A backup job gets INIT, DATA_TRANSFER and
 * COMPLETE in that order, and every other job type gets null.
 */
package com.company.product.hypervisors.oraclerman.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OracleRmanJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType,
                                                  HasTypeId sourceType) {
        switch (jobType) {
            case BACKUP:
                return getBackupLogicalSteps(sourceType);
            default:
                // Callers get null for any job type other than BACKUP, including
                // RECOVERY_ORACLE_DATABASE, which EnforcePreconditions accepts, so they must
                // handle a missing step list.
                return null;
        }
    }

    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId sourceType) {

        return CollectionUtils.arl(
                LogicalStep.STEP.INIT
                , LogicalStep.STEP.DATA_TRANSFER
                , LogicalStep.STEP.COMPLETE
        );

    }
}
