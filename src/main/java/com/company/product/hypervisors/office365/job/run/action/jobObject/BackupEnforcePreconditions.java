/*
 * Office 365 backup precondition step that runs the general checks of its parent class first. It
 * then blocks the job object when the transporter host of the target repository reports no SaaS
 * repository support. In that case it raises EventError395, passing the job, source item, target
 * repository, a description and the job execution. It then returns a failure that must not be
 * retried. Any throwable raised during the check is logged and turned into a retryable failure.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError395;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("Office365BackupEnforcePreconditionsAfterLock")
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

	public static final String BEAN_NAME = "Office365BackupEnforcePreconditionsAfterLock";

	@Override
	public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
		// The step reports INIT as its finish logical step for every job type.
		return LogicalStep.STEP.INIT;
	}

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

		// Enforce general JO manager preconditions
		RunJobObjectActionResponse parentResponse = super.run(request);
		// A failed parent check is returned unchanged, so the SaaS check below runs only after the
		// general preconditions pass.
		if (!parentResponse.isOk())
			return parentResponse;

		try {
			String targetStorageVid = getTargetStorageVid(request.getContext());
			// The cast assumes the target vid names a backup repository. A ClassCastException
			// would land in the catch below as a retryable failure.
			BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
			// A null anywhere in the host or runtime-info chain throws NullPointerException, which
			// the catch also turns into a retryable failure.
			if (!targetStorage.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport()) {
				
				JobObjectRunContext jobObjectRunContext = request.getContext();
				Job job = jobObjectRunContext.getJob();
				SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
				Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				
				alarm(new EventError395(job, sourceItem, targetStorage, describe(job, sourceObject.getSourceVid()), jobObjectRunContext.getJobExecutionStep().getJobExecution()));
				
				// Not retryable, unlike the catch branch, so the runner is told not to repeat this
				// step for a host without SaaS support.
				return RunJobObjectActionResponse.failed()
						.setReason(Lang.get("services.jobrunner.jo.action.reason.java.transporter.not.installed"))
						.setCanRetry(false);
			}

			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			// Catching Throwable means Errors as well as exceptions are logged and reported as
			// retryable failures, never thrown to the caller.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

}
