/*
 * Locks the last savepoint of a job object's backup before a VM verification runs. The backup is
 * looked up from the source object's target vid, and the savepoint is read from it. When there is
 * no backup or no savepoint, the run context is marked to skip verification. Otherwise the lock
 * goes through the inherited stop-aware retry. A full grant is merged into the inherited locks
 * field. Every error becomes a failed response that may be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * Base for the action that locks what a VM verification of a backup job object works on: the
 * savepoint of the backup the run made, which the verification boots. The locks are released in
 * the cleanup after the main run.
 */
public abstract class AbstractLockVmVerificationResources extends AbstractLockResources {

    /**
     * Locks the last savepoint of the job object's backup for its verification. A backup without
     * a savepoint has nothing to verify and skips.
     */
    protected RunJobObjectActionResponse doLocking(JobObjectRunContext jobObjectRunContext) {
        try {
            Job job = jobObjectRunContext.getJob();
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // The vid check runs first, so a source object with no target gives null without a
            // lookup. backupObject is assigned only once, which lets the closure and the lambda
            // below capture it.
            BackupObject backupObject = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (backupObject == null) {
                // The skip flag is set on the shared run context as well as returned as a skipped
                // response, so it outlives this action. The savepoint check below does the same.
                jobObjectRunContext.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped();
            }
            // The savepoint is read inside gr.readAndReturn, with the backup passed through
            // gr.reattach again inside the closure. The unchecked cast relies on getLastSavepoint
            // returning a Savepoint.
            Savepoint savepoint = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    BackupObject localBackupObject = gr.reattach(backupObject);
                    return (T) localBackupObject.getLastSavepoint();
                }
            });
            if (savepoint == null) {
                jobObjectRunContext.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped();
            }

            LockOwner lockOwner = LockOwner.create(job);
            RunJobObjectActionRequest lockRequest = new RunJobObjectActionRequest().setContext(jobObjectRunContext);
            LockContainer savepointLocks = retryLockWithStopCheck(() -> {
                try {
                    return backupService.lockSavepointForProcessing(savepoint, backupObject, lockOwner, false, true,
                            LockingConstants.LOCK_REASON.BACKUP_VERIFICATION);
                } catch (BackupServiceException e) {
                    // The checked exception is wrapped so it can leave the lambda. If it escapes
                    // the retry helper, the outer catch turns it into a retryable failure.
                    throw new RuntimeException(e);
                }
            }, lockRequest);
            // Only a fully granted container goes on. A partial grant goes to hasFailed, and none
            // of its locks are merged here.
            if (!savepointLocks.areAllGranted()) {
                return hasFailed(savepointLocks, false, job, backupObject, backupObject);
            }
            // The field is reassigned to the merge of its current value and the new container, so
            // the new container never replaces it outright.
            locks = LockContainer.mergeSuccessfulLocks(locks, savepointLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
