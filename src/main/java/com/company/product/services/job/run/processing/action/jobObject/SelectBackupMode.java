/*
 * Decides whether the current job object run makes a full or an incremental backup and, where it
 * applies, which full backup mode to use, then records the decision. The run first checks the job
 * type. Tape-recovery jobs pass only when they restore into a repository. It then resolves the
 * target storage and dispatches to repository or tape selection. The resulting
 * SelectBackupModeResponse is logged and stored as action state in the job object context, where
 * later actions can read it. Its full flag is also saved on the job execution step, and the
 * updated step replaces the one in the context. Any Throwable ends in a failure that cannot be
 * retried.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeServiceException;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects backup mode for current job run.
 */
@Component(SelectBackupMode.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectBackupMode extends AbstractJobObjectAction implements SupportsMainJoRun {

	public static final String BEAN_NAME = "SelectBackupMode";
	
	@Autowired
	private SelectBackupModeService selectBackupModeService;
	@Autowired
	private JobExecutionStepService jobExecutionStepService;

	/**
	 * Jobs of other types are rejected by assertSupportedJob.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
			Job.TYPE.BACKUP,
			Job.TYPE.BACKUP_COPY,
			Job.TYPE.RECOVERY_VMS_FROM_TAPE,
			Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE,
			Job.TYPE.FILE_LEVEL
	);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext jobRunContext = request.getParentContext();
			
			// reattach required entities
			Job job = gr.reattach(jobObjectRunContext.getJob());
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			// A tape-recovery job that does not target a repository is rejected here. The
			// exception is caught below and becomes a non-retryable failure.
			if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToRepository()) {
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
			}
			
			// The source object's target id decides, in both selection methods, whether
			// incremental or synthetic modes can apply.
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			
			// resolve the target storage of the job
			StorageType targetStorageType = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
			
			SelectBackupModeResponse response;
			// Only backup repositories and tape storage are handled; any other storage type throws
			// and ends as a failed run.
			if (targetStorageType instanceof BackupRepository) {
				response = selectBackupModeForRepository(job, sourceObject, (BackupRepository) targetStorageType, 
						jobRunContext.getJobExecutionId(), jobRunContext.getJobRunStatistics().getJobStarted(), jobObjectRunContext);
			} else if (targetStorageType instanceof TargetTapeBackupStorage) {
				response = selectBackupModeForTape(job, sourceObject, jobRunContext.getJobExecutionId(), jobRunContext.getJobRunStatistics().getJobStarted());
			} else {
				throw new FeatureNotSupportedException("target storage is not supported");
			}

			alerter.l7info("services.jobrunner.jo.action.backup.mode.selected", 
					response.toString());
			
			// store selected backup mode in the run context
			jobObjectRunContext.addActionState(response);

			// store last type of backup (full or incremental)
			JobExecutionStep jes = jobExecutionStepService.updateLastRunBackupType(jobObjectRunContext.getJobExecutionStep(),
					response.isFullBackup());
			// updateLastRunBackupType returns a step, and that step replaces the context's copy so
			// later actions see the stored backup type.
			jobObjectRunContext.setJobExecutionStep(jes);
			
			
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Unlike the lock step's exception path, a failure here is marked as not retryable.
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}
	
	private SelectBackupModeResponse selectBackupModeForTape(Job job, SourceObject sourceObject, Long jobExecutionId, DateTime jobStarted) 
			throws SelectBackupModeServiceException {
		
		// Tape always reports ACTIVE as its full backup mode; the mode in the service's response
		// is not used.
		JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;

		// An incremental backup needs both a target id and an earlier full backup. For example, a
		// target with no recorded full backup (the service returns null) yields full=true with
		// ACTIVE.
		boolean fullBackup = true; // default full backup, will change to incremental if necessary and possible
		if (sourceObject.getTargetVid() != null) {
			// check if we have at least one full backup run, only then we can use incrementality
			DateTime lastFullBackupCreated = selectBackupModeService.getLastFullBackupCreated(sourceObject.getTargetVid());
			if (lastFullBackupCreated != null) {
				// Only the full flag is taken from the service's answer.
				SelectBackupModeResponse response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, 
					job, sourceObject, jobStarted, false /* full not forced */);
				
				fullBackup = response.isFullBackup();
			}
		}
		
		return new SelectBackupModeResponse(fullBackup, fullBackupMode);
	}


	private SelectBackupModeResponse selectBackupModeForRepository(Job job, SourceObject sourceObject, 
			BackupRepository backupRepository, Long jobExecutionId, DateTime jobStarted, JobObjectRunContext jobObjectRunContext) 
			throws SelectBackupModeServiceException {
		// The federated change-target-member case forces an active full backup before any storage
		// type checks.
		if (isForcedRunFullActiveMode(jobObjectRunContext)) {
			alerter.l7info("services.jobrunner.jo.action.backup.mode.force.full.active");
			return new SelectBackupModeResponse(true, JobConstants.FULL_BACKUP_MODE.ACTIVE);
		}
		
		SelectBackupModeResponse response;

		switch (backupRepository.getDataStorageType()) {
			case FOREVER_INCREMENTAL:
			// These storage types never run full backups here. The response has full=false and a
			// null mode, so readers of the mode must handle null.
			case SAAS_REPOSITORY:
				alerter.l7info("services.jobrunner.jo.action.backup.mode.skip");
				response = new SelectBackupModeResponse(false, null);
				break;
			case INCREMENTAL_WITH_FULL_BACKUPS:
				// The service decides full versus incremental without forcing a full backup.
				response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, 
						jobStarted, false /* do not force full */);
				
				if (job.isRecoveryTapeBackupToRepository() && sourceObject.getTargetVid() != null) {
					// recovery from tape to a repository uses the synthetic full backup mode
					JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.SYNTHETIC;
					// The service's full flag is kept, but the mode is replaced with SYNTHETIC.
					// This happens only for a tape recovery into a repository where a target id
					// exists.
					response = new SelectBackupModeResponse(response.isFullBackup(), fullBackupMode);
				}
				
				break;
			default:
				// Other storage types throw, which run turns into a non-retryable failure.
				throw new FeatureNotSupportedException("Unsupported repository data storage type: " + 
						backupRepository.getDataStorageType());
		}
		return response;
	}
	
	@Override
	public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
		// always restart from data transfer
		return LogicalStep.STEP.DATA_TRANSFER;
	}
	
	/**
	 * Returns false when no FederatedBackupState was stored, so the absence of that state never
	 * forces a full backup.
	 */
	private boolean isForcedRunFullActiveMode(JobObjectRunContext jobObjectRunContext) {
		FederatedBackupState federatedBackupState = jobObjectRunContext
				.getActionState(FederatedBackupState.class);
		return federatedBackupState != null && federatedBackupState
				.isChangeTargetMember();
	}

}
