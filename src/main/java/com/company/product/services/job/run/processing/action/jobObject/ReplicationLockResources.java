/*
 * Takes the locks a replication job object needs: one on the source item and, when a replica
 * exists, an exclusive one on the target machine. Granted locks are kept in the inherited locks
 * field for later release. A virtual machine source is locked through lockSourceItem. Any other
 * source is treated as a backup object, and its latest savepoint is locked through the backup
 * service inside retryLockWithStopCheck. The flag runUnlockOnNextRun makes run alternate between
 * locking and unlocking. Unlocking goes through the same path as cleanup after the main run, which
 * also resets the flag.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Takes locks on source machine and on replica machine. 
 */
@Component(ReplicationLockResources.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationLockResources extends AbstractLockResources {

	public static final String BEAN_NAME = "ReplicationLockResources";
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils
			.set(new Job.TYPE[]{Job.TYPE.REPLICATION});
	/**
	 * Set only after a locking run succeeds and cleared by runCleanupAfterMainRun. For example,
	 * the first run locks and sets it to true, the second run unlocks and resets it, and the third
	 * run locks again.
	 */
	private boolean runUnlockOnNextRun = false;


	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		RunJobObjectActionResponse response;
		if (runUnlockOnNextRun) {
			response = runUnlockingEarly(request);
		} else {
			response = runLocking(request);
			// A failed locking attempt leaves the flag false, so the next run tries to lock again
			// instead of unlocking.
			runUnlockOnNextRun = response.isOk();
		}
		return response;
	}

	/**
	 * Unlocks the resources the same way as the cleanup after the main run.
	 */
	private RunJobObjectActionResponse runUnlockingEarly(RunJobObjectActionRequest request) {
		return runCleanupAfterMainRun(request);
	}

	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
		// With no stored locks there is nothing to release, so the step reports skipped. The flag
		// is cleared in both cases so the next run locks again.
		RunJobObjectActionResponse response = (locks == null) ? RunJobObjectActionResponse.skipped() : super.runCleanupAfterMainRun(request);
		runUnlockOnNextRun = false;
		return response;
	}

	
	private RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request) {
		LockContainer sourceLocks = null;
		LockContainer targetLocks = null;
		Identifiable lockItem = null;
		
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			
			// reattach required entities
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			// get lock owner
			LockOwner lockOwner = LockOwner.create(job);
			
			// Used only in the virtual machine branch; the savepoint lock below is requested with
			// fixed flags.
			final boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();
			// Lock the source object
			Identifiable sourceItem = InventoryUtils.getExisting(
					gr, sourceObject.getSourceVid());
			
			if (sourceItem instanceof VirtualMachine) {
				sourceLocks = lockSourceItem(job, lockOwner, sourceItem,
						lockSourceExclusively, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
				lockItem = sourceItem;
			} else {
				// lock savepoint for replication
				// fetch savepoint to be replicated from inventory in a new transaction
				final Savepoint latestSp = gr.readAndReturn(new ExecuteAndReturnClosure() {

					@Override
					public <T> T execute() throws Exception {
						BackupObject bo = gr.reattach(sourceItem);
						return (T) bo.getLastSavepoint();
					}
					
				});
				
				// BackupServiceException is checked, so the lambda rethrows it wrapped in a
				// RuntimeException.
				sourceLocks = retryLockWithStopCheck(() -> {
					try {
						return backupService.lockSavepointForProcessing(latestSp, (BackupObject) sourceItem,
								lockOwner, false, true, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
					} catch (BackupServiceException e) {
						throw new RuntimeException(e);
					}
				}, request);
				
				lockItem = sourceItem;
			}
			
			// If any source lock is denied, the run fails before the target is touched, and locks
			// keeps its previous value.
			if (!sourceLocks.areAllGranted()) {
				return hasFailed(sourceLocks, true, job, sourceItem, lockItem);
			} else {
				// Stored before the target is attempted, so locks already holds the source locks
				// while the target lock is requested.
				locks = sourceLocks;
			}

			if (sourceObject.getTargetVid() != null) {
				// Lock the target object
				VirtualMachine targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
				
				// The target lock is exclusive and bound to the thread, whatever the
				// lockSourceExclusively setting is.
				LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest()
						.setLockOwner(lockOwner)
						.setSourceObject(targetItem)
						.setBindToThread(true)
						.setExclusive(true)
						.setLockReason(LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);

				targetLocks = hypervisorDiscoveryService
						.lockSourceItemForProcessing(lockRequest);
				
				// From here on, hasFailed reports the target machine instead of the source item.
				lockItem = targetItem;
			}

			if (targetLocks == null) {
				// no target to lock, source locks are enough
				return RunJobObjectActionResponse.succeeded();
			} else if (!targetLocks.areAllGranted()) {
				// The source locks are released before reporting, so a denied target does not
				// leave the source held. hasFailed gets false here and true for the source case.
				lockService.unlock(sourceLocks);
				return hasFailed(targetLocks, false, job, sourceItem, lockItem);
			} else {
				// locking done for both source and target so join them
				locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
				return RunJobObjectActionResponse.succeeded();
			}
		} catch (Throwable t) {
			alerter.error(t);
			// Releases whatever locks were obtained before the throw. Unlike the denied-lock
			// paths, this failure is marked retryable.
			cleanupLocks(sourceLocks, targetLocks);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}
	
	@Override
	public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
		// The first main run (counter 0) has no start step. Any later run, for example counter 1,
		// restarts from APPLY_RETENTION_POLICY.
		if (mainRunCounter == 0) {
			return null;
		} else {
			// Retry the job from the retention policy
			return LogicalStep.STEP.APPLY_RETENTION_POLICY;
		}
	}

}
