/*
 * Asks the inherited lockReplicaForRecoveryVm for the replica's locks, owned by the job and with
 * the site recovery action reason. When not every lock is granted, it returns what the inherited
 * hasFailed builds. When all are granted, it keeps them in the inherited locks field. On any
 * exception it hands what it obtained to cleanupLocks and returns a retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks, exclusively, the replica the item fails over from; a replication job that holds it is
 * stopped for it first. The lock is released by the cleanup after the item's main run.
 */
@Component("SiteRecoveryVmLockResources")
@Scope("prototype")
public class SiteRecoveryVmLockResources extends AbstractLockResources {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Declared outside the try so the catch can reach locks taken before an exception. It is
        // still null when the exception came before lockReplicaForRecoveryVm returned.
        LockContainer replicaLocks = null;
        try {
            Job job = request.getJobRunContext().getJob();
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, request.getSiteRecoveryObject().getSourceVid());
            replicaLocks = lockReplicaForRecoveryVm(job, LockOwner.create(job), LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION,
                    replicaVm, request.getSiteRecoveryActionWithDetails().getHvType());
            if (!replicaLocks.areAllGranted()) {
                // A partly granted container is not stored in locks; hasFailed receives it and
                // builds the response. The replica VM is passed in both VM positions hasFailed
                // takes.
                return hasFailed(replicaLocks, false, job, replicaVm, replicaVm);
            }
            // Stored only after all locks were granted and just before success, so this method
            // never leaves a partial set in the field.
            locks = replicaLocks;
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Locks obtained by this call are released here, because an exception before the
            // assignment above means they never reached the locks field.
            cleanupLocks(replicaLocks);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
