/*
 * Takes the locks a site-recovery action item needs for one real-time replication job object,
 * owned by the recovery job. It first asks whether the replication job is running right now for
 * this object's source VM. If it is, it takes one exclusive named lock on the target VM id and
 * returns. If not, it locks the replica VM and then the source VM with the same owner, reason,
 * exclusivity and hypervisor type. It records the granted locks in super.locks, and if the source
 * step fails it releases the replica locks first; any throwable releases both and returns a
 * retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource.AbstractLockResources;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This action locks resources for site recovery of real time replication jobs. The source item is the same as the
 * real time replication job source item and the target item is the same as the real time replication job target
 * item; they are locked as items themselves.
 */
@Component(value = "SiteRecoveryRealtimeReplicationLockResources")
@Scope(value = "prototype")
public class SiteRecoveryRealtimeReplicationLockResources extends AbstractLockResources {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Declared outside the try so the catch block can release whatever was acquired before a
        // throwable; null means that container was never created.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;

        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            JobObject jobObject = actionItemContext.getReplicationJobObject();

            // Stays false when the running check throws, so a failed check falls through to the
            // ordinary two-step locking rather than aborting the action.
            boolean isRtrJobRunning = false;
            try {
                Job rtrJob = gr.reattach(jobObject.getJob());
                // The running check covers only this object's single source VM id, not every VM of
                // the replication job.
                isRtrJobRunning = jobExecutionService.isRunningNow(rtrJob, CollectionUtils.arl(new String[]{jobObject.getSourceVid()}));
            } catch (Exception e) {
                alerter.error(e);
            }

            Job job = request.getJobRunContext().getJob();
            // The owner is taken from the recovery job, so locks from both paths belong to the
            // recovery run.
            LockOwner lockOwner = LockOwner.create(job);

            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();

            // prepare locking
            boolean lockSourceExclusively = this.getLockSourceExclusively();

            // get source + target item
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());

            if (isRtrJobRunning) {
                /*
                 * Protect the target VM of the RTR job, so it could not be deleted.
                 */
                String lockIdentifier = "RTR_FAILOVER_REPLICA_LOCK_" + jobObject.getTargetVid();
                // The key embeds the target vid, so the vid "vm-7" gives the key
                // "RTR_FAILOVER_REPLICA_LOCK_vm-7"; another recovery run asking for the same
                // replica gets the same key.
                LockRequest lockRequest = LockRequest.exclusive(lockIdentifier, lockOwner, null, null, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION);
                LockResult lockResult = lockService.lock(lockRequest);
                // Wraps the single result and keeps its first blocking lock info, which hasFailed
                // receives along with the items.
                targetLocks = new LockContainer(CollectionUtils.arl(new LockResult[]{lockResult}), lockResult.getFirstBlockingLockInfo());
                // Stored in super.locks before the grant check, so the container is recorded
                // whether or not it was granted.
                super.locks = targetLocks;
                if (targetLocks.notGranted()) {
                    return this.hasFailed(targetLocks, false, job, sourceItem, replicaVm);
                } else {
                    return RunSiteRecoveryActionItemResponse.succeeded();
                }
            }

            // The replica is locked first; if it is not fully granted, the method returns before
            // the source is touched.
            targetLocks = this.lockSourceVm(job, lockOwner, replicaVm, lockSourceExclusively, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
            if (!targetLocks.areAllGranted()) {
                return this.hasFailed(targetLocks, false, job, sourceItem, replicaVm);
            }
            // Recorded only after every replica lock is granted.
            super.locks = targetLocks;

            sourceLocks = this.lockSourceVm(job, lockOwner, sourceItem, lockSourceExclusively, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
            if (sourceLocks.areAllGranted()) {
                // Merging makes super.locks hold the source and replica locks together.
                super.locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunSiteRecoveryActionItemResponse.succeeded();
            } else {
                // The replica locks are released so that a failed source attempt does not leave
                // the replica held.
                lockService.unlock(targetLocks);
                return this.hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }

        } catch (Throwable t) {
            alerter.error(t);
            // The catch takes any Throwable, so cleanupLocks may receive null for a container that
            // was not created yet.
            cleanupLocks(sourceLocks, targetLocks);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

}
