/*
 * Locks the source VM of a real-time replication job object and, when a replica exists, the
 * replica as well, then records the granted locks in the inherited locks field. The source is
 * locked first, with exclusivity taken from the run context. A target is looked up only after the
 * source is granted. The replica lock is always exclusive and bound to the thread. If the target
 * is refused, or any throwable arises, the locks taken so far in this call are released and locks
 * is cleared. Only a fully successful run leaves locks pointing at the granted containers.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks what the real-time replication of a job object works on, for as long as it runs: the
 * source VM, and the replica when one exists. The replica is always locked exclusively. The locks
 * are released by the cleanup after the replication ends.
 */
@Component(RealtimeReplicationLockResources.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RealtimeReplicationLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "RealtimeReplicationLockResources";

    /**
     * The job type is checked by assertSupportedJob before anything is looked up or locked.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        return runLocking(request);
    }

    /**
     * Returns succeeded when the source is granted and the target is either absent or also
     * granted. A refused lock becomes the response built by hasFailed, and any throwable becomes a
     * retryable failure.
     */
    public RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request) {
        // Both containers are declared outside the try so the catch can hand whatever was already
        // granted to cleanupLocks.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source uses getExisting, while the target lookup below uses get followed by a
            // null check.
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            LockOwner lockOwner = LockOwner.create(job);
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            sourceLocks = lockSourceItem(job, lockOwner, sourceItem, jobObjectRunContext.isLockSourceExclusively(),
                    LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);
            // A refused source lock ends the run before the target is looked at, and locks is left
            // unassigned.
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }
            // Set before the target step, so a run without a replica still leaves the source lock
            // in locks for release after the replication.
            locks = sourceLocks;

            // A missing target vid, or a vid that resolves to nothing, means there is no replica
            // to lock, and the source lock alone is kept.
            VirtualMachine targetItem = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (targetItem == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            // Unlike the source, the replica is locked exclusively whatever the context's flag
            // says, under the same owner and reason as the source.
            targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(new LockSourceItemForProcessingRequest()
                    .setLockOwner(lockOwner)
                    .setSourceObject(targetItem)
                    .setBindToThread(true)
                    .setExclusive(true)
                    .setLockReason(LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN));
            if (!targetLocks.areAllGranted()) {
                // The source lock was already granted and published, so it is released here and
                // locks is cleared so it no longer points at a released container. hasFailed then
                // gets false and the target, where the source path passes true and the source
                // twice.
                lockService.unlock(sourceLocks);
                locks = null;
                return hasFailed(targetLocks, false, job, sourceItem, targetItem);
            }
            // Replaces the source-only container set above with the merged granted locks of both
            // items.
            locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Either container may still be null, depending on where the throwable arose, and both
            // are passed as they stand.
            cleanupLocks(sourceLocks, targetLocks);
            locks = null;
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
