/*
 * Binds NAS backup jobs to the shared precondition action and fixes the logical step at which its
 * progress ends; prototype scope gives a new instance for each lookup.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * NAS binding of the shared backup precondition checks, run after the resources are locked: the
 * share passes ICT, the target repository is attached and the target backup is sound. A NAS job
 * object selects no differential mode, so this step ends INIT, before WAIT_FOR_TRANSPORTER starts.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    /**
     * Name under which the bean is looked up; Spring bean names must be unique in a context, and
     * the prefix keeps it apart from other hypervisors' beans.
     */
    public static final String BEAN_NAME = "NasBackupEnforcePreconditionsAfterLock";

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // The answer is the same for every job type, so the argument never changes the step
        // reported.
        return LogicalStep.STEP.INIT;
    }

}
