/*
 * Supplies the action lists for recovering physical backups to VMware VMs. The main run checks
 * preconditions around the resource lock, selects and locks transporters, allocates bandwidth and
 * runs the physical-to-VMware data copy. Post run revisits the transporter and data copy
 * instances. The lists do not depend on the source object or the context, and only RUN is
 * accepted.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject.p2v;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Recovers physical backups to VMware VMs, registered for RECOVERY_VMS on PHYSICAL beside
 * PhysicalToVmwareRecoveryJobRunStrategy.
 */
@Component("PhysicalToVmwareRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	/**
	 * Runs once after injection and makes this strategy the one used for RECOVERY_VMS jobs on
	 * PHYSICAL.
	 */
	@PostConstruct
	private void init() {
		this.jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) this.beanFactory.getBean(this.beanName));
	}

	/**
	 * The source object and the context are not read; every object of the job gets the same list
	 * of actions.
	 */
	@Override
	public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
		// Any action type other than RUN is refused with FeatureNotSupportedException.
		if (actionType != ACTION_TYPE.RUN) {
			throw new FeatureNotSupportedException("unsupported action: " + actionType);
		}
		// Every action here runs under the RECOVER_BACKUP activity.
		EventConstants.ACTIVITY T = EventConstants.ACTIVITY.RECOVER_BACKUP;
		// Transporters and data copy run in both lists on the same instances.
		JobObjectAction selectAndLockTransporters = create(T, "PhysicalSelectAndLockTransporters");
		// The data copy is the last main action, so it starts only once transporters are locked
		// and bandwidth is allocated.
		JobObjectAction recoveryBackupDataCopy = create(T, "PhysicalToVmwareRecoveryBackupDataCopy");
		// Post run lists transporters before the data copy, the same order as the main run,
		// whereas the tape strategy lists its shared actions in reverse.
		return new GetJobObjectActionsResponse(
			CollectionUtils.arl(
				(SupportsMainJoRun) create(T, "RecoveryBackupEnforcePreconditionsBeforeLock"),
				(SupportsMainJoRun) create(T, "RecoveryBackupLockResources"),
				(SupportsMainJoRun) create(T, "RecoveryBackupEnforcePreconditionsAfterLock"),
				(SupportsMainJoRun) selectAndLockTransporters,
				(SupportsMainJoRun) create(T, "AllocateBandwidth"),
				(SupportsMainJoRun) recoveryBackupDataCopy
			),
			CollectionUtils.arl(
				(SupportsPostJoRun) selectAndLockTransporters,
				(SupportsPostJoRun) recoveryBackupDataCopy
			)
		);
	}
}
