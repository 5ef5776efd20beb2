/*
 * Base for job-object actions that take locks before processing and release them afterwards.
 * Subclasses acquire locks through lockSourceItem, lockReplicaForRecoveryVm or lockTargetBo and
 * keep the result in the shared locks field; runCleanupAfterMainRun later unlocks it. When a lock
 * is refused, hasFailed turns the blocking-lock information into an alarm and a retryable failure.
 * Two waiting loops handle blocked locks. One stops a replication job that holds a replica and
 * re-requests the lock until a timeout. The other retries while a backup repository is being
 * discovered and checks whether the run was stopped.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicationWasStoppedAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.VmIsProcessedByOtherJobsAlarm;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLockResources extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {
    @Autowired protected LockService lockService;
    @Autowired protected HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired protected BackupService backupService;
    @Autowired protected JobService jobService;
    @Autowired protected JobExecutionService jobExecutionService;

    /**
     * Locks held by the current run between the main step and cleanup. The field is cleared to
     * null after they are released.
     */
    protected LockContainer locks;

    /**
     * With 180 retries and 10000 ms between them, retryLockWithStopCheck waits at most 180 × 10 s
     * = 1800 s, that is 30 minutes, for repository discovery to finish.
     */
    private static final int MAX_RETRIES = 180;
    private static final int WAIT_TIME_MS = 10000;

    /**
     * Chooses the reason text from two facts: whether a blocking owner is known, and whether the
     * source or a target was being locked. Example: a source lock refused by a named owner gives
     * reason2 with that owner's name as argument. A target lock with no known owner gives reason3
     * with a null argument. The response is always a retryable failure.
     */
    protected RunJobObjectActionResponse hasFailed(LockContainer failedLocks, boolean isSource, Job job, Identifiable sourceItem, Identifiable lockItem) {
        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();
        final boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
        String key = hasNoBlockingOwner?
                (isSource? "services.jobrunner.jo.action.lock.reason1": "services.jobrunner.jo.action.lock.reason3"):
                (isSource? "services.jobrunner.jo.action.lock.reason2": "services.jobrunner.jo.action.lock.reason4");

        // When a source item is held by another job, the alarm names that job. Every other case,
        // including target locks and owners that are not jobs, raises EventError330 with the short
        // blocking activity.
        if (isSource && blockingLockInfo != null && blockingLockInfo.getLockOwner()!=null && InventoryUtils.is(ResourceConstants.TYPE.JOB,blockingLockInfo.getLockOwner().getOwnerVid())) {
            Job blockingJob = InventoryUtils.getExisting(gr, blockingLockInfo.getLockOwner().getOwnerVid());
            alarm(new VmIsProcessedByOtherJobsAlarm(job, blockingJob.getName(), sourceItem, describe(job, InventoryTypeService.toVid(sourceItem))));
        } else {
            alarm(new EventError330(job, sourceItem, lockItem, LockUtils.getShortBlockingActivity(failedLocks), describe(job, InventoryTypeService.toVid(sourceItem))));
        }

        return RunJobObjectActionResponse
                .failed()
                .setCanRetry(true)
                .setReason(Lang.get(key, hasNoBlockingOwner? null: blockingLockInfo.getLockOwner().getName()));
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            cleanupLocks(locks);
            locks = null;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Null entries are skipped, so callers can pass containers that were never acquired.
     */
    protected void cleanupLocks(LockContainer ...locks) {
        for (LockContainer lock: locks) {
            if (lock!=null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * The lock is requested bound to the current thread. The returned container may be only partly
     * granted, and callers check areAllGranted themselves.
     */
    protected LockContainer lockSourceItem(Job job, LockOwner owner, Identifiable sourceItem, boolean exclusive, LockingConstants.LOCK_REASON lockReason) throws HypervisorDiscoveryServiceException {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true)
                .setLockOwner(owner)
                .setSourceObject(sourceItem)
                .setExclusive(exclusive)
                .setLockReason(lockReason);
        return hypervisorDiscoveryService.lockSourceItemForProcessing(request);
    }

    /**
     * The replica is always locked exclusively for a recovery run. If the lock is refused and the
     * first blocker is a job holding the replica for a replication run, that job's source item is
     * looked up. The lookup uses the real-time replication mapping for real-time replica failover
     * and the regular mapping otherwise. A notification is then sent, and the lock is retried
     * after replication stops. Any other refusal returns the ungranted container to the caller.
     */
    protected LockContainer lockReplicaForRecoveryVm(Job job, LockOwner owner, VirtualMachine replicaVm) throws Exception {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true)
                .setLockOwner(owner)
                .setSourceObject(replicaVm)
                .setExclusive(true)
                .setLockReason(LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
        LockContainer replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);
        if (!replicaLocks.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = replicaLocks.getFirstBlockingLockInfo();
            if (blockingLockInfo!=null
                    && blockingLockInfo.getLockOwner()!=null
                    && InventoryUtils.is(ResourceConstants.TYPE.JOB,blockingLockInfo.getLockOwner().getOwnerVid())
                    && LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN.equals(blockingLockInfo.getLockReason())) {
                Job replicationJob = gr.get(Job.class,blockingLockInfo.getLockOwner().getId());
                String sourceVid = job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER ?
                        jobService.getRealtimeReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm)) :
                        jobService.getReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                // the replica is held by a running replication job: stop it and retry the lock
                notification(new ReplicationWasStoppedAlarm(
                        replicationJob,
                        job,
                        sourceItem,
                        replicaVm,
                        describe(job)));
                replicaLocks = stopReplicationAndLockReplica(replicationJob, sourceVid,request);
            }
        }
        return replicaLocks;
    }

    /**
     * Only this one source item is stopped in the replication job, and the same lock request is
     * reissued after each wait. The check follows each attempt, so another attempt still happens
     * when the elapsed time equals the timeout. The last container is returned whether granted or
     * not.
     */
    private LockContainer stopReplicationAndLockReplica(Job replicationJob, String sourceVid, LockSourceItemForProcessingRequest replicaLockRequest) throws Exception {
        String reason = Lang.get("services.jobrunner.jo.action.lock.stop.reason2");
        jobExecutionService.stopJob(replicationJob, JobRunTask.STOP_TYPE.SPECIFIC, new String[]{sourceVid}, JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION, reason);
        long timeWaiting = 0;
        LockContainer replicaLocks;
        do {
            Thread.sleep(CommonConstants.STOP_SOURCE_OBJECT_WAIT);
            timeWaiting=timeWaiting+CommonConstants.STOP_SOURCE_OBJECT_WAIT;
            replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(replicaLockRequest);
        } while (!replicaLocks.areAllGranted() && timeWaiting<=CommonConstants.STOP_SOURCE_OBJECT_TIMEOUT); // wait for 10 min
        return replicaLocks;
    }

    /**
     * Locks the target repository first and then, when the source object already has a target
     * backup object, its savepoints. The returned pair holds the lock container and the item it
     * concerns, so on refusal the caller can pass that item to hasFailed. Callers must check
     * areAllGranted on the container.
     */
    protected Pair<LockContainer, Identifiable> lockTargetBo(SourceObject sourceObject, String targetStorageVid,
                                                             LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        LockContainer finalLocks = null;
        Identifiable lockItem = null;
        try {
            BackupRepository targetStorage = InventoryUtils.getExisting(gr, targetStorageVid);
            LockContainer targetStorageLock = backupService.lockBackupRepositoryForProcessing(targetStorage, owner, false, true, lockReason);
            // A refused repository lock is returned as is, paired with the repository.
            if (!targetStorageLock.areAllGranted()) {
                return new ImmutablePair<>(targetStorageLock, targetStorage);
            }
            finalLocks = targetStorageLock;
            lockItem = targetStorage;
            if (sourceObject.getTargetVid() != null) {
                final BackupObject targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                LockContainer targetSpLocks;
                // For a SaaS repository, every savepoint of the target is locked non-exclusively
                // and the results are combined with mergeSuccessfulLocks. Other repositories lock
                // only the last savepoint.
                if (Objects.equals(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY, targetStorage.getDataStorageType())) {
                    final List<Savepoint> savepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() {
                            BackupObject bo = gr.reattach(targetItem);
                            return (T)bo.getSavepoints().stream().map(savepoint -> gr.reattach(savepoint)).collect(Collectors.toList());
                        }
                    });

                    List<LockContainer> locks = new ArrayList<>(savepoints.size());
                    for (Savepoint savepoint : savepoints) {
                        locks.add(backupService.lockSavepointForProcessing(savepoint, targetItem, owner, false, true, lockReason));
                    }

                    targetSpLocks = LockContainer.mergeSuccessfulLocks(locks.toArray(new LockContainer[0]));
                } else {
                    Pair<BackupObject,Savepoint> pair = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            BackupObject bo = gr.reattach(targetItem);
                            return (T)new ImmutablePair(bo,bo.getLastSavepoint());
                        }
                    });
                    final BackupObject bo = pair.getOne();
                    final Savepoint sp = pair.getTwo();
                    // The savepoint is locked exclusively for the NAS hypervisor type or for
                    // file-level source objects, and shared otherwise.
                    boolean lockExclusively = bo.getHvType().equals(CommonConstants.HvType.NAS) || bo.getSourceType().equals(BackupObject.SOURCE_TYPE.FILE_LEVEL) ;
                    targetSpLocks = backupService.lockSavepointForProcessing(sp, targetItem, owner, lockExclusively, true,  lockReason);
                }

                // On refusal the repository lock is released, so only the refused savepoint
                // container is returned, paired with the backup object.
                if (!targetSpLocks.areAllGranted()) {
                    lockService.unlock(targetStorageLock);
                    return new ImmutablePair<>(targetSpLocks, targetItem);
                }
                finalLocks = LockContainer.mergeSuccessfulLocks(targetStorageLock, targetSpLocks);
                lockItem = targetItem;
            }
            return new ImmutablePair<>(finalLocks, lockItem);
        } catch (Throwable t) {
            // Any error releases the locks recorded in finalLocks so far and is rethrown wrapped
            // in BackupServiceException.
            lockService.unlock(finalLocks);
            throw new BackupServiceException(t);
        }
    }

    /**
     * Repeats the supplied lock only while the first blocker is held for backup repository
     * discovery. Any other result, granted or blocked for another reason, is returned at once, and
     * each new attempt first unlocks the previous container. Example: if discovery blocks three
     * times and the fourth call is granted, three 10 s waits occur and the fourth container is
     * returned. A stop of the run or an interrupted wait returns the last container without
     * unlocking it. After MAX_RETRIES waits, the container from the last attempt is returned.
     */
    protected LockContainer retryLockWithStopCheck(Supplier<LockContainer> lockSupplier, RunJobObjectActionRequest request) {
        LockContainer lockContainer = null;
        int retries = 0;

        while (retries < MAX_RETRIES) {
            if (lockContainer != null) {
                lockService.unlock(lockContainer);
            }

            lockContainer = lockSupplier.get();

            if (lockContainer.getFirstBlockingLockInfo() != null &&
                    lockContainer.getFirstBlockingLockInfo().getLockReason() == LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY) {

                if (request.getContext().isStopped()) {
                    break;
                }

                try {
                    Thread.sleep(WAIT_TIME_MS);
                } catch (InterruptedException e) {
                    return lockContainer;
                }
                retries++;
                alerter.info("Retrying to lock the target storage. Attempt #" + retries);
            } else {
                break;
            }
        }
        return lockContainer;
    }

}
