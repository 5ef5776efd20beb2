/*
 * Gives the ordered logical steps that AWS backup and replication jobs report progress through.
 * getLogicalSteps picks a fixed list by job type, and the backup list has two more steps than the
 * replication list.
 */
package com.company.product.hypervisors.aws.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AwsJobExecutionStepIntegration implements JobExecutionStepIntegration {
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId target) {

        // Only BACKUP and REPLICATION get step lists. Any other job type falls through to null,
        // and a null jobType throws NullPointerException at the switch.
        switch (jobType) {
            case BACKUP: {
                return getBackupLogicalSteps(target);
            }
            case REPLICATION: {
                return getReplicationLogicalSteps(target);
            }
        }
        return null;
    }

    /**
     * Nine steps, built fresh on each call. The target argument does not change the list.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId target) {
        return CollectionUtils.arl(
                                      LogicalStep.STEP.INIT, LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                                      LogicalStep.STEP.BANDWIDTH_ALLOCATION, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                                      LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                                      LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                                      LogicalStep.STEP.APPLY_RETENTION_POLICY, LogicalStep.STEP.COMPLETE
                              );
    }

    /**
     * Seven steps: the backup sequence without WAIT_FOR_TRANSPORTER and BANDWIDTH_ALLOCATION, with
     * the remaining steps in the same order.
     */
    private List<LogicalStep.STEP> getReplicationLogicalSteps(HasTypeId target) {
        return CollectionUtils.arl(
                                      LogicalStep.STEP.INIT, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                                      LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                                      LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                                      LogicalStep.STEP.APPLY_RETENTION_POLICY, LogicalStep.STEP.COMPLETE
                              );
    }
}
