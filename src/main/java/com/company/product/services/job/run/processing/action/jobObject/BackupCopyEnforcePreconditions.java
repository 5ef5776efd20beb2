/*
 * Checks whether a backup copy or tape recovery job object may go on, and returns a response that
 * stops it at the first check that fails. run first asserts the job type. It then runs an ICT
 * check on the source object, then the inherited source and target storage check, then whether the
 * source backup still exists, and finally the target backup check. The checks use the job, source
 * object and run context from the request. Shared collaborators such as gr, alerter,
 * eventRenderingService and activity come from the base class. Any Throwable along the way becomes
 * a failed response marked as retryable.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError4;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupCopyEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupCopyEnforcePreconditions extends AbstractEnforcePreconditionsForBackups {
    public static final String BEAN_NAME = "BackupCopyEnforcePreconditionsAfterLock";
    /**
     * Job types this action accepts; run passes them to assertSupportedJob before any other work.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // The ICT result decides first. FAIL gives a failed response and SKIP a skipped run,
            // and both copy shouldRetry from the ICT response. Any other value goes on to the
            // storage checks.
            final RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, null, jobObjectRunContext);
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            // Only a non-OK storage check stops here, and its response is returned unchanged so
            // its own reason and retry flag reach the caller.
            final RunJobObjectActionResponse checkResponse = checkSourceAndTargetStorage(request);
            if (!checkResponse.isOk()) {
                return checkResponse;
            }

            // A null source VID skips the existence check. A missing source backup gives a plain
            // failed response with no retry flag set, unlike the catch below.
            if (sourceObject.getSourceVid() != null && !checkSourceBackup(job, sourceObject)) {
                return RunJobObjectActionResponse.failed();
            }

            // The return value of checkTargetBackup is not used, so only an exception from it can
            // stop the run, through the catch.
            if (sourceObject.getTargetVid() != null) {
                checkTargetBackup(job, sourceObject);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions from any step are reported and
            // turned into a retryable failure.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Checks if a source object VID not being null refers to a non-existing backup and if so, creates an error event
     * and returns false.
     *
     * @param job          Job under which the preconditions are created
     * @param sourceObject Source object
     * @return True if the backup, that the source VID refers to, exists
     */
    private boolean checkSourceBackup(Job job, SourceObject sourceObject) {
        // The backup is loaded by the source VID, and its repository is reattached through gr
        // before its condition is read.
        BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        final BackupRepository backupRepository = gr.reattach(sourceBackupObject.getRepository());
        // If the repository cannot be reattached the check passes, so an unresolved repository
        // does not block the copy.
        if (backupRepository == null) {
            return true;
        }
        if (sourceBackupObject.getCondition().isNotFound()) {
            // The alarm is raised before returning false. It carries the job, the backup, a null
            // third argument, the repository and a rendered description built from the backup's
            // hypervisor type and VID.
            alarm(new EventError4(
                    job,
                    sourceBackupObject,
                    null,
                    backupRepository,
                    eventRenderingService.describe(activity, sourceBackupObject.getHvType(),
                            InventoryTypeService.toVid(sourceBackupObject))));
            return false;
        }
        return true;
    }
}
