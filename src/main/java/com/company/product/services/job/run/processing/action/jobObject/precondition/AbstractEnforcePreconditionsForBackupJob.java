/*
 * Main-run preconditions for backup and file-level jobs, checked in order: the source must pass
 * ICT, the target repository must be attached, and then the target backup is checked. The first
 * check that does not pass ends the run, with a failure or, when ICT says SKIP, a skipped run. Any
 * Throwable thrown during the checks is logged and returned as a retryable failure, unlike the
 * repository failure, which may not be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Base class with object preconditions for
 * Backup job-related needs
 *
 */
public abstract class AbstractEnforcePreconditionsForBackupJob  extends AbstractEnforcePreconditionsForBackups
{
    /**
     * Job types this action accepts, checked by assertSupportedJob at the start of run.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request)
    {

        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);


            // The source object is reattached so its VIDs can be read and its item loaded through
            // gr.
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // 1. VM must pass ICT
            RunIctOnSourceObjectResponse response = runIctOnJobObject(
                    sourceObject,
                    job,
                    sourceItem,
                    jobObjectRunContext);

			// exit on failure
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                // An ICT FAIL fails the job object, and whether it may retry follows the ICT
                // response.
                return RunJobObjectActionResponse.failed()
	                .setCanRetry(response.shouldRetry())
	                .setReason( Lang.get("services.jobrunner.jo.action.preconditions.reason.ict") );
            }
            // skip the run instead of failing it
            else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                // SKIP gives skipRun with the same reason and retry flag, so the object is skipped
                // rather than failed.
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason( Lang.get("services.jobrunner.jo.action.preconditions.reason.ict") );
            }

            // 2. Target BR must be attached
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            // isTarget is true here, and a detached or inconsistent target repository fails the
            // object with no retry.
            if(!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), targetStorageVid, true))
            {
                return RunJobObjectActionResponse.failed()
                        .setReason(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent"))
                        .setCanRetry(false);
            }

            // 3. check the target backup
            boolean usedStorageSnapshot = isUsedStorageSnapshot(jobObjectRunContext);
            // The target backup is checked only when no storage snapshot was used and the source
            // object already has a target VID.
            if (!usedStorageSnapshot && sourceObject.getTargetVid() != null) {
                checkTargetBackup(job, sourceObject);
            }
            return RunJobObjectActionResponse.succeeded();
        }
        catch (Throwable t) {
            alerter.error(t);
            // Unlike the explicit checks above, an unexpected Throwable leaves the object
            // retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
