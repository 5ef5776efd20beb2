/*
 * Refreshes the target backup object of a backup or file-level job object, then checks the target
 * repository against the source VID. run does this work only on the first call for each prototype
 * instance. hasRunOnce is set in a finally block, so every later call returns success whether the
 * first call passed, failed or threw.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Check preconditions before locking resources. Runs only once per instance.
 */
@Component(BackupEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {
    public static final String BEAN_NAME = "BackupEnforcePreconditionsBeforeLock";

    /**
     * Set even when the first run failed or threw, so a second call on the same instance succeeds
     * without checking anything.
     */
    private boolean hasRunOnce = false;


    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.FILE_LEVEL);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        if (hasRunOnce) {
            return RunJobObjectActionResponse.succeeded();
        }
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // Read before the refresh and used only for the repository check, together with the
            // source VID.
            final String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            // A failed refresh is returned as it is. That response carries no retry flag, unlike a
            // Throwable caught in run.
            RunJobObjectActionResponse response = refreshTargetBackupObject(jobObjectRunContext.getSourceObject());
            if (!response.isOk()) {
                return response;
            }

            // The outcome of the repository check becomes the response of this action.
            return checkTargetRepository(job, sourceObject.getSourceVid(), targetStorageVid);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            hasRunOnce = true;
        }
    }

    /**
     * Refreshes the target backup object, if the source object specifies one and its repository is known.
     *
     * @param sourceObject Source object used by the job
     * @return Response, failed if the refresh threw
     */
    private RunJobObjectActionResponse refreshTargetBackupObject(SourceObject sourceObject) {
        try {
            // With no target VID, or a target repository that cannot be reattached, the refresh is
            // skipped and the result is success.
            if (sourceObject.getTargetVid() == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            final BackupObject targetBackupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            final BackupRepository backupRepository = gr.reattach(targetBackupObject.getRepository());
            if (backupRepository == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            backupService.refreshBackupObject(backupRepository, targetBackupObject);
        } catch (Throwable t) {
            // Any Throwable from the lookup or the refresh is reported and gives a failed response
            // without a retry flag.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
        return RunJobObjectActionResponse.succeeded();
    }

}
