/*
 * Locks the savepoint that a flash boot job object boots from and keeps those locks for the job's
 * run. run acts only while the shared FlashBootJobState is STARTING. It picks the savepoint, locks
 * it through backupService and stores the granted lock container in the state's per-object map,
 * keyed by source object id. runCleanupAfterMainRun later reads that map entry, releases it and
 * removes it, unless the object's VM is still running, in which case the locks stay. Both methods
 * report any Throwable as a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootLockResources.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FlashBootLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "FlashBootLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);

    /**
     * Source objects must be backup objects, since the source vid is cast to BackupObject below.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch block can release whatever locks were taken before
        // a failure.
        LockContainer sourceLocks = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            FlashBootJobState state = jobRunContext.getActionState(FlashBootJobState.class);
            // In any other state the locks are not taken again and the object simply succeeds.
            if (state.getState() != FlashBootJobState.STATE.STARTING) {
                return RunJobObjectActionResponse.succeeded();
            }

            LockOwner lockOwner = LockOwner.create(job);

            BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // A savepoint vid on the source object picks that savepoint; when the lookup yields
            // null, the backup object's last savepoint is read instead, inside a gr read closure
            // on the reattached backup object.
            Savepoint sp = (Savepoint) InventoryUtils.get(gr, sourceObject.getSavepointVid());
            if (sp == null) {
                sp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = gr.reattach(sourceItem);
                        return (T) bo.getLastSavepoint();
                    }
                });
            }
            // The lambda needs an effectively final reference, and sp may be reassigned above.
            final Savepoint finalSp = sp;
            sourceLocks = retryLockWithStopCheck(() -> {
                try {
                    return backupService.lockSavepointForProcessing(finalSp, sourceItem, lockOwner, false, true,
                        LockingConstants.LOCK_REASON.FLASH_BOOT);
                } catch (BackupServiceException e) {
                    // The lock supplier cannot throw the checked BackupServiceException, so it is
                    // wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }, request);

            if (!sourceLocks.areAllGranted()) {
                // A partly granted container is not stored; hasFailed builds the response, with
                // the backup object passed for both of its object arguments.
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }

            // This entry is what runCleanupAfterMainRun later releases.
            state.getJobObjectLocks().put(sourceObject.getId(), sourceLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks);
            return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(t);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // An object whose VM is RUNNING_VM keeps its savepoint locks, and its map entry, after
            // the main run.
            if (sourceObject.getJobObjectRuntimeInfo().getStatus() == JobObjectRuntimeInfo.STATUS.RUNNING_VM) {
                return RunJobObjectActionResponse.skipped();
            }

            FlashBootJobState state = jobRunContext.getActionState(FlashBootJobState.class);
            LockContainer sourceLocks = state.getJobObjectLocks().get(sourceObject.getId());
            // Locks are released before the entry is removed, so a failure in cleanupLocks leaves
            // the entry in place for a retry, which the failed response allows.
            cleanupLocks(sourceLocks);
            state.getJobObjectLocks().remove(sourceObject.getId());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
