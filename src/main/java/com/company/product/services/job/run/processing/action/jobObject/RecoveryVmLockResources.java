/*
 * Locks the replica VM of a failover job object through lockReplicaForRecoveryVm and keeps the
 * granted container in the inherited locks field. A refused lock is turned into a response by
 * hasFailed, with locks left unassigned. A throwable releases whatever was taken and yields a
 * retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks, exclusively, the replica a failover recovers a VM from. A replication job that holds the
 * replica is stopped for it first. The lock is released by the cleanup after the main run.
 */
@Component(RecoveryVmLockResources.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryVmLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "RecoveryVmLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Kept outside the try so the catch can release it; it is still null if the throwable came
        // before the lock request.
        LockContainer replicaLocks = null;
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // For a failover job object the source vid names the replica, and getExisting resolves
            // it before any lock is requested.
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            replicaLocks = lockReplicaForRecoveryVm(job, LockOwner.create(job), replicaVm);
            if (!replicaLocks.areAllGranted()) {
                // The replica is passed as both items to hasFailed because it is the only thing
                // locked here.
                return hasFailed(replicaLocks, true, job, replicaVm, replicaVm);
            }
            // Only a fully granted container is published to locks, where the cleanup after the
            // main run finds it.
            locks = replicaLocks;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(replicaLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
