/*
 * Checks, before any resources are locked, that a recovery or flash-boot job object is a backup
 * object whose source repository is ready. It asserts the job type, tape-backup-to-VM support and
 * the source type, then returns the inherited repository check's response. Any Throwable is logged
 * and turned into a failed response that allows a retry.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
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
 * The action checks the source repository readiness for recovery operation before resources are locked.
 */
// do not remove component annotation
@Component(RecoveryBackupEnforceEarlyPreconditions.BEAN_NAME)
// do not remove prototype annotation
@Scope(scopeName = "prototype")
public class RecoveryBackupEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {
    /**
     * The registered bean name ends in "BeforeLock" and differs from the class name, so lookups
     * must use this constant.
     */
    public static final String BEAN_NAME = "RecoveryBackupEnforcePreconditionsBeforeLock";

    /**
     * Includes FLASH_BOOT, which the savepoint lock action does not accept.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {

            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The tape check comes right after the job type check here, while the after-lock
            // action runs it after the source type check.
            assertSupportedRecoveryTapeBackupToVmJob(job);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // The repository check's response is returned as is, so a successful result comes from
            // it alone.
            return checkSourceRepository(job, sourceObject);
        } catch (Throwable t) {
            alerter.error(t);
            // Every error, assertion failures included, is reported as retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
