/*
 * Supplies the fixed action lists for restoring physical-source backups from tape to virtual
 * machines, and registers the strategy for that job type at startup. The tape-specific parts are a
 * cartridge execution order step in the main run and, in the post-run, steps that eject cartridges
 * and unlock tape resources. The same lock, state, local executable and storage refresh instances
 * appear in both lists. No job context is read, so every run gets the same sequence.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job.p2v;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.tape.AbstractRecoveryFromTapeJobRunStrategy;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("PhysicalToVmwareRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

	/**
	 * Registers the bean looked up by this component's own bean name for tape recovery jobs on
	 * physical sources.
	 */
	@PostConstruct
	private void init() {
		this.jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.PHYSICAL, (JobRunStrategy) this.beanFactory.getBean(this.beanName));
	}
	
	@Override
	public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
		EventConstants.ACTIVITY T = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
		JobAction lockJob = create(T, "LockJob");
		JobAction refreshStorageInfo = create(T, "RefreshStorageInfo");
		JobAction declareJobState = create(T, "DeclareJobState");
		JobAction runLocalExecutable = create(T, "RunLocalExecutable");
		JobAction applyJobEditChanges = create(T, "ApplyJobEditChanges");
		// Limits the edit changes this action applies after the run to the savepoint retention
		// change type only.
		applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));
		return new GetJobActionsResponse(
			CollectionUtils.arl(
				(SupportsMainRun) lockJob,
				(SupportsMainRun) create(T, "CreateExecutionSteps"),
				(SupportsMainRun) create(T, "CreateTapeCartridgeExecutionOrder"),
				(SupportsMainRun) declareJobState,
				(SupportsMainRun) runLocalExecutable,
				(SupportsMainRun) refreshStorageInfo,
				(SupportsMainRun) create(T, "RefreshVmFolderInfo"),
				(SupportsMainRun) create(T, "RefreshJobVirtualInfrastructure"),
				(SupportsMainRun) create(T, "PhysicalDetectTransporterAvailability"),
				(SupportsMainRun) create(T, "CreatePluginJobServiceInstance"),
				(SupportsMainRun) create(T, "RunExecutionSteps")
			),
			CollectionUtils.arl(
				(SupportsPostRun) applyJobEditChanges,
				(SupportsPostRun) create(T, "EjectTapeCartridge"),
				(SupportsPostRun) create(T, "UnlockTapeResources"),
				(SupportsPostRun) runLocalExecutable,
				(SupportsPostRun) refreshStorageInfo,
				(SupportsPostRun) declareJobState,
				(SupportsPostRun) create(T, "SendJobReport"),
				(SupportsPostRun) lockJob,
				(SupportsPostRun) create(T, "ApplySaveSlot")
			)
		);
	}
}
