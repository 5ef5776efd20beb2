/*
 * Supplies the fixed action lists for recovering physical backups from tape as VMware VMs. The
 * main run checks preconditions, locks, checks again, fixes the execution order, allocates
 * bandwidth and copies data. Post run revisits the data copy and then the execution order. The
 * action type and the source object are handled by the abstract tape strategy.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject.p2v;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Recovers physical backups from tape to VMware VMs, registered for RECOVERY_VMS_FROM_TAPE on
 * PHYSICAL beside PhysicalToVmwareRecoveryFromTapeJobRunStrategy. The data copy selects and locks
 * the transporters for each savepoint itself.
 */
@Component("PhysicalToVmwareRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

	/**
	 * Runs once after injection and makes this strategy the one used for RECOVERY_VMS_FROM_TAPE
	 * jobs on PHYSICAL.
	 */
	@PostConstruct
	private void init() {
		this.jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) this.beanFactory.getBean(this.beanName));
	}

	/**
	 * Unlike the non-tape physical recovery, there is no PhysicalSelectAndLockTransporters action
	 * here; the tape data copy does that work itself.
	 */
	@Override
	protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
		EventConstants.ACTIVITY T = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
		// The execution order and data copy run in both lists on the same instances; post run
		// releases them in reverse.
		JobObjectAction runJobObjectExecutionOrder = create(T, "RunJobObjectExecutionOrder");
		// The physical-to-VMware tape data copy bean is named here; the remaining actions are
		// shared recovery actions.
		JobObjectAction recoveryTapeBackupDataCopy = create(T, "PhysicalToVmwareRecoveryTapeBackupDataCopy");
		// Preconditions run both before and after RecoveryBackupLockResources, and bandwidth is
		// allocated only once the execution order is fixed, just before the data copy.
		return new GetJobObjectActionsResponse(
			CollectionUtils.arl(
				(SupportsMainJoRun) create(T, "RecoveryBackupEnforcePreconditionsBeforeLock"),
				(SupportsMainJoRun) create(T, "RecoveryBackupLockResources"),
				(SupportsMainJoRun) create(T, "RecoveryBackupEnforcePreconditionsAfterLock"),
				(SupportsMainJoRun) runJobObjectExecutionOrder,
				(SupportsMainJoRun) create(T, "AllocateBandwidth"),
				(SupportsMainJoRun) recoveryTapeBackupDataCopy
			),
			CollectionUtils.arl(
				(SupportsPostJoRun) recoveryTapeBackupDataCopy,
				(SupportsPostJoRun) runJobObjectExecutionOrder
			)
		);
	}
}
