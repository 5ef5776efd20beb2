/*
 * Checks a recovery or flash-boot job object's readiness after locking by running ICT actions on
 * the source and then the source repository check. After the job type, source type and
 * tape-backup-to-VM assertions, an ICT FAIL gives a failed response and an ICT SKIP a skip-run
 * response, both carrying the ICT's retry flag and the same ICT reason text. Only when ICT neither
 * fails nor skips is the inherited repository check's response returned. Any Throwable is logged
 * and becomes a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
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
 * The action executes ICT actions to check source readiness for recovery operation.
 */
// do not remove component annotation
@Component(RecoveryBackupEnforcePreconditions.BEAN_NAME)
// do not remove prototype annotation
@Scope(scopeName = "prototype")
public class RecoveryBackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackups {
    /**
     * The registered bean name ends in "AfterLock" and differs from the class name, so lookups
     * must use this constant.
     */
    public static final String BEAN_NAME = "RecoveryBackupEnforcePreconditionsAfterLock";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {

            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);

            // ICT runs before the repository check, so an ICT failure or skip is returned without
            // checking the repository.
            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, null, jobObjectRunContext);
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                // The ICT response decides whether the failure may be retried.
                return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry()).
                        setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            // SKIP returns skipRun instead of failing, again with the ICT's retry flag.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry()).
                        setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            return checkSourceRepository(job, sourceObject);
        } catch (Throwable t) {
            // Assertion failures and ICT errors alike end up here and are marked retryable.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
