/*
 * Main job-object step that requests a thread-bound exclusive lock on the target VM of the job
 * object, owned by the job. Locks are added to the inherited locks field only when the whole
 * request is granted. A partial or refused grant is handed to hasFailed. Any exception releases
 * what this call obtained and returns a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks, exclusively, the replica that the initial copy of a real-time replication has just made,
 * for as long as the replication runs. The lock is released by the cleanup after the replication
 * ends.
 */
@Component(RealtimeReplicationLockReplica.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RealtimeReplicationLockReplica extends AbstractLockResources {

    public static final String BEAN_NAME = "RealtimeReplicationLockReplica";

    /**
     * run only delegates to runLocking.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        return runLocking(request);
    }

    public RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch can release what this call obtained. It stays null
        // if the failure happens before the lock request returns.
        LockContainer replicaLocks = null;
        try {
            Job job = request.getContext().getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // The source VM is not locked. It is only passed on to hasFailed when the locks are
            // refused.
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

            replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(new LockSourceItemForProcessingRequest()
                    .setLockOwner(LockOwner.create(job))
                    .setSourceObject(replicaVm)
                    .setBindToThread(true)
                    .setExclusive(true)
                    .setLockReason(LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN));
            // A partial grant counts as a refusal, so nothing from this call is merged.
            if (!replicaLocks.areAllGranted()) {
                return hasFailed(replicaLocks, false, job, sourceItem, replicaVm);
            }
            // Only the granted locks are merged, and any locks already held in the inherited field
            // are kept.
            locks = LockContainer.mergeSuccessfulLocks(locks, replicaLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Cleans up only this call's container, not the merged field.
            cleanupLocks(replicaLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
