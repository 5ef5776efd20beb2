/*
 * Locks the source item and then the target storage for backup and file-level job objects. A
 * subclass can skip the target through ignoreLockTargetStorage. Calls to run alternate: after a
 * successful locking run the next call releases the locks through the cleanup path instead of
 * locking again, and the cleanup clears the flag. Granted locks live in the inherited locks field,
 * and a refused target releases the source locks first. A Throwable passes whatever was obtained
 * to cleanupLocks and gives a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.core.model.Identifiable;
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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "BackupLockResources";
    /**
     * Job types accepted by the locking run, checked through assertSupportedJob before anything is
     * locked.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.FILE_LEVEL);

    /**
     * True only after a locking run returned OK. It is cleared by runCleanupAfterMainRun, whether
     * the runner calls it or run does.
     */
    private boolean runUnlockOnNextRun = false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        // Example: the first call locks and sets the flag; the second call unlocks and clears it;
        // the third call locks again.
        if (runUnlockOnNextRun) {
            response = runUnlockingEarly(request);
        } else {
            response = runLocking(request);
            // A failed locking run leaves the flag false, so the next call tries to lock again.
            runUnlockOnNextRun = response.isOk();
        }
        return response;
    }

    /**
     * Full run following a successful locking run, releases the locks early
     *
     * @param request Run parameters
     * @return Response
     */
    private RunJobObjectActionResponse runUnlockingEarly(RunJobObjectActionRequest request) {
        return runCleanupAfterMainRun(request);
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // When no locks are held the cleanup reports skipped instead of calling the base cleanup.
        final RunJobObjectActionResponse response = locks == null ?
                RunJobObjectActionResponse.skipped() :
                super.runCleanupAfterMainRun(request);
        // Cleared on both paths, so the next run always locks again.
        runUnlockOnNextRun = false;
        return response;
    }

    private RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;

        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final LockOwner lockOwner = LockOwner.create(job);

            // The source is locked in one call to lockSourceItem, with the exclusivity taken from
            // the context. Unlike the target, this call is not wrapped in retryLockWithStopCheck.
            final boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            sourceLocks = lockSourceItem(job, lockOwner, sourceItem, lockSourceExclusively,
                    LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
            if (!sourceLocks.areAllGranted()) {
                // If any source lock is refused, the target is never tried, and hasFailed gets the
                // source item in both item positions.
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }

            this.locks = sourceLocks;
            // With the target ignored, the run succeeds holding only the source locks.
            if (ignoreLockTargetStorage()) {
                return RunJobObjectActionResponse.succeeded();
            }

            final String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            // Single-element holder so the lambda can pass the locked target out alongside its locks
            Pair<LockContainer, Identifiable>[] result = new ImmutablePair[1];

            // The target lock uses BACKUP_JOB_RUN as reason. The wrapped BackupServiceException
            // reaches the outer catch if it escapes retryLockWithStopCheck.
            targetLocks = retryLockWithStopCheck(
                    () -> {
                        try {
                            result[0] = lockTargetBo(
                                    sourceObject, targetStorageVid, lockOwner,
                                    LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
                        } catch (BackupServiceException e) {
                            throw new RuntimeException(e);
                        }
                        return result[0].getOne();
                    },
                    request);

            if (targetLocks.areAllGranted()) {
                // Only granted locks of both containers are merged, replacing the source-only
                // container stored above.
                this.locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunJobObjectActionResponse.succeeded();
            }

            // The source locks are released so a refused target leaves nothing held, and the
            // failure names the target item from result[0].
            lockService.unlock(sourceLocks);
            return hasFailed(targetLocks, false, job, sourceItem, result[0].getTwo());
        } catch (Throwable t) {
            alerter.error(t);
            // Either container may still be null here, depending on how far the locking got before
            // the Throwable.
            cleanupLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Hook for subclasses; the default false means the target storage is always locked after the
     * source.
     */
    protected boolean ignoreLockTargetStorage() {
        return false;
    }
}
