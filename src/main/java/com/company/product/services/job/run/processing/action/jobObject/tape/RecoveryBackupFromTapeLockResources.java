/*
 * Locks the target backup object for a job object of a recovery-from-tape job and stores the
 * granted locks in the inherited locks field. run checks the job type, reattaches the source
 * object and asks lockTargetBo for locks with the job as owner and the recovery-from-tape reason.
 * If any lock is refused, hasFailed builds the response. An exception is logged, any locks already
 * taken are cleaned up and a retryable failure is returned.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RecoveryBackupFromTapeLockResources.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupFromTapeLockResources extends AbstractLockResources {

	public static final String BEAN_NAME = "RecoveryBackupFromTapeLockResources";

	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
			Job.TYPE.RECOVERY_VMS_FROM_TAPE,
			Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE
	);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		// Declared outside the try so the catch can clean up whatever lockTargetBo already
		// granted.
		LockContainer targetLocks = null;
		try {
			Job job = request.getContext().getJob();
			if (!job.isRecoveryTapeBackupToRepository()) {
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
			}
			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
			LockOwner lockOwner = LockOwner.create(job);
			LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
			String targetStorageVid = getTargetStorageVid(request.getContext());
			Pair<LockContainer, Identifiable> result = lockTargetBo(sourceObject, targetStorageVid, lockOwner, lockReason);
			targetLocks = result.getOne();
			// On a partial grant, hasFailed gets the source item and the second element of
			// lockTargetBo's pair, and the locks field is left unchanged.
			if (!targetLocks.areAllGranted()) {
				Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				return hasFailed(targetLocks, false, job, sourceItem, result.getTwo());
			}
			// The container is kept only when every lock was granted.
			locks = targetLocks;
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			cleanupLocks(targetLocks);
		}
		// Reached only after an exception; the failure is marked retryable.
		return RunJobObjectActionResponse.failed(Lang.get("services.tape.recovery.from.tape.lock.resources.failed")).setCanRetry(true);
	}
}
