/*
 * Locks the savepoint that a recovery job restores from, for backup-object sources. The savepoint
 * comes from the source object's savepoint vid, or, when that lookup returns null, from the backup
 * object's last savepoint read inside a read closure. The lock is requested only when the backup
 * object has a repository, through retryLockWithStopCheck, and a fully granted container is stored
 * in the inherited locks field. Partial grants go to hasFailed, and any Throwable releases the
 * locks taken so far and returns a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The action locks the source savepoint used in the recovery.
 */
// do not remove component annotation
@Component(RecoveryBackupLockResources.BEAN_NAME)
// do not remove prototype annotation
@Scope(scopeName = "prototype")
public class RecoveryBackupLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "RecoveryBackupLockResources";
    /**
     * Unlike the precondition actions, FLASH_BOOT is not accepted here.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);


    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // The lock owner is derived from the job itself.
            LockOwner lockOwner = LockOwner.create(job);

            // getExisting is used for the backup object, while the savepoint below uses get, whose
            // null result triggers the fallback.
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            Savepoint savepoint = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            if (savepoint == null) {
                // The backup object is reattached inside the read closure before its last
                // savepoint is read.
                savepoint = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject backupObject = gr.reattach(sourceItem);
                        return (T) backupObject.getLastSavepoint();
                    }
                });
            }

            // Without a repository no lock is requested and the action still succeeds.
            if (sourceItem.getRepository() != null) {
                // The lambda can capture only effectively final locals, and savepoint may be
                // reassigned above, so it is copied first.
                Savepoint finalSavepoint = savepoint;
                sourceLocks = retryLockWithStopCheck(() -> {
                    try {
                        // BackupServiceException is checked and the lambda cannot throw it, so it
                        // is wrapped in RuntimeException and ends in the outer catch.
                        return backupService.lockSavepointForProcessing(finalSavepoint, sourceItem, lockOwner, false, true, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
                    } catch (BackupServiceException e) {
                        throw new RuntimeException(e);
                    }
                }, request);

                // A partially granted container is handed to hasFailed with the backup object as
                // both item arguments.
                if (!sourceLocks.areAllGranted()) {
                    return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
                }
                // Storing the container in the inherited field keeps it for later release; it
                // happens only after every lock was granted.
                locks = sourceLocks;
            }
            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);
            // Releases whatever was obtained before the error; null containers are passed through
            // unchanged.
            cleanupLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(t);
        }
    }


}
