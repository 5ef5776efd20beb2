/*
 * Supplies the action lists for restoring physical-source backups to virtual machines, and
 * registers the strategy for the RECOVERY_VMS job type at startup. getJobActions ignores its
 * context and always returns the same main-run and post-run sequences. All actions are tagged with
 * the recover-backup activity. The lock, transporter load, storage refresh, job state and local
 * executable actions are each created once and placed in both lists, so each instance takes part
 * in both phases. The post-run list lists them roughly in reverse order and starts with applying
 * job edit changes.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job.p2v;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("PhysicalToVmwareRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

	@PostConstruct
	private void init() {
		// Passes the bean fetched by its own name, not this, when registering for RECOVERY_VMS on
		// physical sources.
		this.jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PHYSICAL, (JobRunStrategy) this.beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobActionsResponse getJobActions(JobRunContext context) {
		EventConstants.ACTIVITY T = EventConstants.ACTIVITY.RECOVER_BACKUP;
		JobAction lockJob = create(T, "LockJob");
		JobAction manageJobTransporterLoad = create(T, "ManageJobTransporterLoad");
		JobAction refreshStorageInfo = create(T, "RefreshStorageInfo");
		JobAction declareJobState = create(T, "DeclareJobState");
		JobAction runLocalExecutable = create(T, "RunLocalExecutable");

		return new GetJobActionsResponse(
			CollectionUtils.arl(
				(SupportsMainRun) lockJob,
				(SupportsMainRun) declareJobState,
				(SupportsMainRun) create(T, "CreateExecutionSteps"),
				(SupportsMainRun) runLocalExecutable,
				(SupportsMainRun) create(T, "ScanBackupDataBeforeRecovery"),
				(SupportsMainRun) manageJobTransporterLoad,
				(SupportsMainRun) refreshStorageInfo,
				(SupportsMainRun) create(T, "RefreshVmFolderInfo"),
				(SupportsMainRun) create(T, "RefreshJobVirtualInfrastructure"),
				(SupportsMainRun) create(T, "PhysicalDetectTransporterAvailability"),
				(SupportsMainRun) create(T, "CreatePluginJobServiceInstance"),
				(SupportsMainRun) create(T, "RunExecutionSteps")
			),
			CollectionUtils.arl(
				(SupportsPostRun) create(T, "ApplyJobEditChanges"),
				(SupportsPostRun) manageJobTransporterLoad,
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
