/*
 * Plugs physical-host backup jobs into the shared precondition-enforcement action. It is
 * registered as a prototype bean under BEAN_NAME, so each lookup gets a new instance.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

	public static final String BEAN_NAME = "PhysicalBackupEnforcePreconditionsAfterLock";

	@Override
	public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
		// INIT is returned for every job type, so the action finishes at the first logical step.
		return LogicalStep.STEP.INIT;
	}

}
