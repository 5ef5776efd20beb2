/*
 * Checks a backup job object before it runs. Non-backup jobs are rejected, then an ICT check runs
 * on the source item, the target repository must be attached, and an existing target backup is
 * checked when the source object already has a target. Each failed check returns a failed or skip
 * response with a localized reason. Passing every check returns succeeded, and any throwable
 * becomes a retryable failure.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

	/**
	 * Spring registers the prototype-scoped component under this name, so each lookup gets a new
	 * instance.
	 */
	public static final String BEAN_NAME = "VcloudBackupEnforcePreconditionsAfterLock";

	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			// Job types other than BACKUP throw here, and the catch below turns that into a
			// retryable failure.
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			// The inventory item for the source vid is cast to Identifiable and passed to the ICT
			// run.
			Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
			// FAIL and SKIP both pass on the ICT response's retry flag and share one reason text.
			// Any other run state goes on to the repository check.
			if(response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
				return RunJobObjectActionResponse.failed()
						.setCanRetry(response.shouldRetry())
						.setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
			}else if(response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
				return RunJobObjectActionResponse.skipRun()
						.setCanRetry(response.shouldRetry())
						.setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
			}

			// A detached or inconsistent target repository is a non-retryable failure, unlike the
			// ICT outcomes above.
			if(!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), getTargetStorageVid(jobObjectRunContext), true)) {
				return RunJobObjectActionResponse.failed()
						.setReason(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent"))
						.setCanRetry(false);
			}

			// A null target vid means there is no earlier target backup, so this check is skipped.
			if(sourceObject.getTargetVid() != null) {
				checkTargetBackup(job, sourceObject);
			}

			return RunJobObjectActionResponse.succeeded();
		}catch(Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

}
