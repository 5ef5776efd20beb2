/*
 * Locks the resources for a replication-based site recovery action: first the replica VM (target),
 * then the source, which is either a VM or the last savepoint of a backup object. When both locks
 * are granted, their merged container is stored in locks for the cleanup run and the result is
 * succeeded. If the target lock is refused, hasFailed is returned without touching the source; if
 * the source lock is refused, the target is unlocked first. On any thrown error, both containers
 * are released and a retryable failure is returned.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryReplicationLockResources")
@Scope("prototype")
public class SiteRecoveryReplicationLockResources extends AbstractLockResources {

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {

        // Both containers are declared outside the try so the catch block can release whichever
        // one was acquired before the error.
        LockContainer sourceLocks=null, targetLocks = null;
		try {
			Job job = request.getJobRunContext().getJob();
			JobObject jobObject = request.getActionItemContext().getReplicationJobObject();

			// The same owner is used for both locks, so the target and source are held under one
			// job identity.
			LockOwner lockOwner = LockOwner.create(job);

			CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
			boolean lockSourceExclusively = getLockSourceExclusively();

            Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
			VirtualMachine replicaVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());

            // always try to lock target before source
            targetLocks = lockReplicaForRecoveryVm(job, lockOwner, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, replicaVm, hvType);
            if (!targetLocks.areAllGranted()) {
               return hasFailed(targetLocks, false, job, sourceItem, replicaVm);
            }
            locks = targetLocks;

            // Any source that is not a VM is handled as a BackupObject; another type would throw a
            // ClassCastException, which the catch below handles.
            if (sourceItem instanceof VirtualMachine) {
                sourceLocks = lockSourceVm(job, lockOwner, (VirtualMachine) sourceItem, lockSourceExclusively, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
            } else { //Locking BackupSavepoint
                final Identifiable sourceItemF = sourceItem;
                // The last savepoint is read in a closure passed to gr.readAndReturn, after
                // sourceItem is reattached through gr.
                Savepoint sp = (Savepoint)  gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = (BackupObject) gr.reattach(sourceItemF);
                        return (T) bo.getLastSavepoint();
                    }
                });
                sourceLocks = backupService.lockSavepointForProcessing(sp, (BackupObject) sourceItem, lockOwner, false, true, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION);

            }
			if (sourceLocks.areAllGranted()) {
                // The merged container replaces the target-only one, so the cleanup run releases
                // the source and target together.
                locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);

                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            // The target lock is released before the source failure is reported.
            lockService.unlock(targetLocks);
            // The source item is passed as both the source and the locked item, because the
            // refused lock is on the source.
            return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
		} catch (Throwable t) {
            alerter.error(t);
            // cleanupLocks skips nulls; for example, an error while locking the target leaves both
            // containers null, and nothing is unlocked.
            cleanupLocks(sourceLocks, targetLocks);

			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}

	}

}
