/*
 * Runs early checks for backup-copy and recovery-from-tape jobs: it refreshes the source backup
 * object and, if one is set, the target backup object, then returns the inherited source and
 * target storage check. A failed refresh returns its failure right away, before any storage is
 * checked.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.core.exception.BackupServiceException;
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
 * Run early precondition checks <br/>
 * Note: This action is only internally used by backup-copy and recovery-*-from-tape jobs.<br/>
 */
@Component(BackupCopyEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupCopyEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

  public static final String BEAN_NAME = "BackupCopyEnforcePreconditionsBeforeLock";

  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
      CollectionUtils.set(Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE,
          Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();

      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      // refresh the source and target backup-objects before locking the backup repository
      RunJobObjectActionResponse response =
          refreshBackupObjects(jobObjectRunContext.getSourceObject());
      // A refresh failure is returned as it is, without the retry flag that the outer catch sets.
      if (!response.isOk()) {
        return response;
      }

      // The storage checks run only after both objects have been refreshed.
      return checkSourceAndTargetStorage(request);
    } catch (Throwable t) {
      alerter.error(t);

      // Errors from the type check or the storage check are retryable failures.
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

  /**
   * The target is refreshed only when the source object has a target vid; any error is logged and
   * returned as a failure.
   */
  private RunJobObjectActionResponse refreshBackupObjects(SourceObject sourceObject) {
    try {
      refreshBackupObject(sourceObject.getSourceVid());

      if (sourceObject.getTargetVid() != null) {
        refreshBackupObject(sourceObject.getTargetVid());
      }
      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t);
    }
  }

  private void refreshBackupObject(String backupObjectVid) throws BackupServiceException {
    BackupObject backupObject = InventoryUtils.getExisting(gr, backupObjectVid);

    // Objects whose repository is null are left as they are without error.
    BackupRepository backupRepository = gr.reattach(backupObject.getRepository());

    if (backupRepository != null) {
      // refresh the backup object
      backupService.refreshBackupObject(backupRepository, backupObject);
    }
  }
}
