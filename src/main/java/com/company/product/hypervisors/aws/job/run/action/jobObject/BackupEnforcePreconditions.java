/*
 * Connects AWS backup job-objects to the shared precondition enforcement. The enforcement logic
 * itself is inherited from AbstractEnforcePreconditionsForBackupJob; this class adds only the
 * logical step it reports.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AbstractEnforcePreconditionsForBackupJob} for AWS backup job-objects.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    /**
     * Bean name of this class.
     */
    public static final String BEAN_NAME = "AwsBackupEnforcePreconditionsAfterLock";

    /**
     * Reports INIT as the finish step for any job type, because the argument is ignored.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }

}
