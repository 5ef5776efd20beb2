/*
 * Locks the source backup object and then the target for a backup copy or tape recovery job
 * object, and keeps the granted locks in the inherited locks field. Each lock attempt is handed to
 * retryLockWithStopCheck as a supplier together with the request. Inside those suppliers the
 * checked BackupServiceException is wrapped in a RuntimeException. If the target locks are not all
 * granted, the source locks already held are released before hasFailed builds the response. On any
 * Throwable, cleanupLocks receives whichever lock containers were obtained.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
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

@Component(BackupCopyLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupCopyLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "BackupCopyLockResources";
    /**
     * Job types accepted by run, checked through assertSupportedJob before anything is locked.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch can pass them to cleanupLocks; each stays null
        // until its lock call returns.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final LockOwner lockOwner = LockOwner.create(job);
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // The source backup object is locked with BACKUP_COPY_JOB_RUN as reason, for the owner
            // built from the job.
            sourceLocks = retryLockWithStopCheck(
                    () -> {
                        try {
                            return backupService.lockBackupObjectForProcessing(
                                    sourceItem, lockOwner, false, true,
                                    LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
                        } catch (BackupServiceException e) {
                            // The supplier cannot throw the checked BackupServiceException, so it
                            // is wrapped; if it escapes, the outer catch reports it as a retryable
                            // failure.
                            throw new RuntimeException(e);
                        }
                    },
                    request);

            // If any source lock is refused, the target is never tried. hasFailed gets the source
            // item in both item positions and true for the source side.
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }

            // The source locks are stored first and replaced by the merged container only when
            // every target lock is granted.
            this.locks = sourceLocks;
            final String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            // One-element holder, written inside the lambda, so the target item can be read after
            // the locks are returned.
            Pair<LockContainer, Identifiable>[] result = new ImmutablePair[1];
            targetLocks = retryLockWithStopCheck(
                    () -> {
                        try {
                            result[0] = lockTargetBo(
                                    sourceObject, targetStorageVid, lockOwner,
                                    LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
                            return result[0].getOne();
                        } catch (BackupServiceException e) {
                            throw new RuntimeException(e);
                        }
                    },
                    request);
            if (!targetLocks.areAllGranted()) {
                // The source locks are released so a refused target leaves no source lock held.
                // result[0].getTwo() names the target item for the failure response.
                lockService.unlock(sourceLocks);
                return hasFailed(targetLocks, false, job, sourceItem, result[0].getTwo());
            }

            // Only the granted locks of both containers are kept, and the cleanup later releases
            // them.
            this.locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight of 1 for the main run, whatever the context.
        return 1;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The cleanup weight is also fixed at 1.
        return 1;
    }

}
