/*
 * Locks only the source backup object of a backup copy job object. It checks the job type,
 * resolves the backup by its source vid, and asks the backup service for a processing lock through
 * retryLockWithStopCheck. A full grant is kept on the action as its locks, and a partial grant
 * goes to hasFailed. An exception releases whatever was acquired and returns a retriable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the source backup of a job object copied to tape, for the time of the copy. The tape side
 * (cartridge, drive, library) is locked by the tape job service when the copy selects it, so only
 * the source is locked here.
 */
@Component(BackupCopyToTapeLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupCopyToTapeLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "BackupCopyToTapeLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch can release any locks already taken.
        LockContainer sourceLocks = null;
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            LockOwner lockOwner = LockOwner.create(job);
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // The lock call is passed as a lambda, together with the request, to
            // retryLockWithStopCheck rather than being called directly.
            sourceLocks = retryLockWithStopCheck(() -> {
                try {
                    return backupService.lockBackupObjectForProcessing(sourceItem, lockOwner, false, true,
                            LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
                } catch (BackupServiceException e) {
                    // BackupServiceException is a checked exception, so it is wrapped in an
                    // unchecked one to leave the lambda.
                    throw new RuntimeException(e);
                }
            }, request);
            if (!sourceLocks.areAllGranted()) {
                // sourceItem is passed twice, once for each item argument of hasFailed; the partly
                // granted locks are not stored on the action.
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }
            // The locks are stored only after all of them were granted.
            this.locks = sourceLocks;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Cleanup runs only on the exception path.
            cleanupLocks(sourceLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
