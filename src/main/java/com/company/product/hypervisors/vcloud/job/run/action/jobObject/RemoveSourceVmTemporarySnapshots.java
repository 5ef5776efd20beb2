/*
 * Removes temporary (volatile) snapshots left on a source vCloud VM before a backup or replication
 * job object goes on. run checks the job type, skips vApp sources and requires a VM. It then reads
 * the IctJobObjectState that an earlier action stored in the same run context. Only when that
 * state's last response flags volatile snapshots does it take an exclusive DELETE lock on the VM
 * and ask JobRunPreConditionsService to remove them. The two protected overrides give that removal
 * call the snapshot type and the VM's plugin identifier, and any throwable becomes a non-retryable
 * failure.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;
import com.company.product.services.job.run.processing.action.jobObject.precondition.IctJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so the runOnce flag belongs to that one
 * instance and is not shared between job objects.
 */
@Component("VcloudRemoveSourceVmTemporarySnapshots")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

  public static final String         BEAN_NAME               = "VcloudRemoveSourceVmTemporarySnapshots";

  @Autowired
  private LockService                lockService;

  @Autowired
  private JobRunPreConditionsService jobRunPreConditionsService;

  /**
   * Job types this action accepts, checked at the start of run before the source object is looked
   * at.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE      = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

  /**
   * Set to true in the finally block of every run call, whether the call succeeded, was skipped or
   * failed.
   */
  private boolean                    runOnce                 = false;

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      // CONTEXT
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      SourceObject sourceObject = jobObjectRunContext.getSourceObject();
      // A vApp source is reported as skipped rather than failed; only individual VMs go through
      // snapshot removal here.
      if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
        return RunJobObjectActionResponse.skipped();
      }

      // VM
      assertIsVm(sourceObject.getSourceVid());
      Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr,
                                                                          sourceObject.getSourceVid());
      IctJobObjectState ictState = jobObjectRunContext.getActionState(IctJobObjectState.class);
      // Without the state from the earlier action there is no way to know whether snapshots exist,
      // so this throws; the outer catch turns it into a failed response that cannot be retried.
      if (ictState == null) {
        throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.preconditions.no.ict.state"));
      }

      // When the flag is absent, no lock is taken and execution falls through to the skipped
      // response below.
      if (ictState.getLastResponse().hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT)) {
        LockResult lockResult = null;
        try {
          LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));
          lockResult = lockService.lock(LockRequest.exclusive(sourceItem,
                                                              lockOwner,
                                                              true,
                                                              LockingConstants.LOCK_REASON.DELETE));
          if (lockResult.granted()) {
            jobRunPreConditionsService.removeSourceVmTemporarySnapshots(sourceItem,
                                                                        getSnapshotVolatileObjectType(sourceItem),
                                                                        getSourceVolatileObjectIdentifier(sourceItem));
            return RunJobObjectActionResponse.succeeded();
          } else {
            // A refused lock is not an error: the removal is left out with a warning and the
            // action ends as skipped.
            alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
          }
        } finally {
          // lockResult stays null if lock() itself threw. Because this finally also runs after the
          // succeeded return above, the lock is released once the removal finishes.
          if (lockResult != null && lockResult.granted()) {
            lockService.unlock(lockResult.getUuid());
          }
        }
      }

      return RunJobObjectActionResponse.skipped();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t)
                                       .setCanRetry(false);
    } finally {
      runOnce = true;
    }
  }

  @Override
  protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
    return VcloudConstants.TYPE.VCLOUD_SNAPSHOT;
  }

  @Override
  protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
    // The cast relies on assertIsVm in run, which rejects non-VM sources before the removal call
    // reaches this method.
    return ((VirtualMachine) sourceItem).getPluginIdentifier();
  }
}
