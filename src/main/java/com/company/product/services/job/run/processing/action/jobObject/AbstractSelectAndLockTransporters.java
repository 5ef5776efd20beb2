/*
 * Picks a source and a target transporter for one source object and locks them through a selection
 * service that each subclass supplies, then releases them in later phases. The main run reads this
 * object's load entry from the job-level ManageTransporterLoadState and counts its disk load. It
 * then either starts a fresh selection or, when an earlier run on this instance recorded both ids,
 * asks the service to select that pair again. The response is stored on the job-object context,
 * and cleanup uses it to unlock the transporters; when it is absent, cleanup removes the load
 * request instead. Post run cancels any load request still waiting for this object.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSelectAndLockTransporters extends AbstractJobObjectAction
    implements SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {

  @Autowired
  protected TransporterService transporterService;

  @Autowired
  protected JobService jobService;

  @Autowired
  protected BackupObjectService backupObjectService;

  /**
   * Set in the finally block of run after every call, whether it succeeded or not, so a later call
   * on the same instance can take the select-again path.
   */
  private boolean hasRunOnce = false;

  /**
   * Ids from the last successful selection. They stay set after later failures and, together with
   * hasRunOnce, decide whether the next run asks for the same pair again.
   */
  protected Long sourceTransporterId = null;

  protected Long targetTransporterId = null;

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();

      Job job = jobRunContext.getJob();
      // Throws when the job type is outside the subclass's set; the catch below turns that into a
      // retryable failure.
      assertSupportedJob(job, getSupportedJobTypes());
      SourceObject sourceObject = jobObjectRunContext.getSourceObject();

      // Null when the load state has no entry for this source object's vid; throws
      // JobRunnerException when the job context holds no ManageTransporterLoadState at all.
      LoadResult transporterLoadResult = getTransporterLoadResult(jobRunContext, sourceObject);

      int diskLoad = getDiskLoad(job.getType(), sourceObject);

      // A zero count fails the run before WAITING is reported, and the failure carries no retry
      // flag. For example, a non-flash-boot object whose mappings are all skipped gets 0 and lands
      // here.
      if (diskLoad < 1) {
        String reason =
            Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.disks");
        return RunJobObjectActionResponse.failed().setReason(reason);
      }

      // Both default to false in this class; subclasses decide per job type and source object
      // whether each side must be locked.
      boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
      boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

      // mark the job object as "WAITING" while the transporters are selected
      request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

      boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);
      // Select again only when both ids are known from an earlier run and the federated state does
      // not ask for another target repository. With hasRunOnce true, both ids set and
      // changeTargetRepo false, this is true; if changeTargetRepo is true, a fresh selection is
      // forced.
      boolean againRequest =
          hasRunOnce && sourceTransporterId != null && targetTransporterId != null
              && !changeTargetRepo;

      // All source objects of the job, not just this one, are passed to the service.
      List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

      // Job-level detection result stored by an earlier action; it is passed through as it is,
      // including when it is null.
      TransporterDetectionResponse transporterDetectionResponse =
          jobRunContext.getActionState(TransporterDetectionResponse.class);

      String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
      SelectAndLockTransportersResponse tlResult;
      if (againRequest) {
        // transporters were selected before: pass their ids to select again
        tlResult = getService()
            .selectAndLockTransportersAgain(new SelectAndLockTransportersAgainRequest()
                .setSourceTransporterId(sourceTransporterId)
                .setTargetTransporterId(targetTransporterId)
                .setSrcInfo(jobObjectRunContext.getSrcInfo())
                .setSourceObject(sourceObject)
                .setSourceObjects(sourceObjects)
                .setHvType(getHvType(job))
                .setLockSourceTransporter(lockSourceTransporter)
                .setLockTargetTransporter(lockTargetTransporter)
                .setDiskCount(diskLoad)
                .setTransporterDetectionResponse(transporterDetectionResponse)
                .setTransporterLoadResult(transporterLoadResult)
                .setJob(job)
                .setJobType(job.getType())
                .setActivity(activity)
                .setTargetStorageVid(targetStorageVid)
                .setStopListener(getStopListener()));
      } else {
        // If it has not been done, need to start to find both transporters
        tlResult = getService().selectAndLockTransporters(new SelectAndLockTransportersRequest()
            .setSrcInfo(jobObjectRunContext.getSrcInfo())
            .setSourceObject(sourceObject)
            .setSourceObjects(sourceObjects)
            .setHvType(getHvType(job))
            .setLockSourceTransporter(lockSourceTransporter)
            .setLockTargetTransporter(lockTargetTransporter)
            .setDiskCount(diskLoad)
            .setTransporterDetectionResponse(transporterDetectionResponse)
            .setTransporterLoadResult(transporterLoadResult)
            .setJob(job)
            .setJobType(job.getType())
            .setActivity(activity)
            .setTargetStorageVid(targetStorageVid)
            .setStopListener(getStopListener()));
      }

      // Logs a warning with the service result. A response that is both stopped and failed is
      // returned as stopped, and only a plain failure carries the service's retry flag.
      if (tlResult.isFailed() || tlResult.isStopped()) {
        alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended",
            tlResult.getResult());
        if (tlResult.isStopped()) {
          return RunJobObjectActionResponse.stopped();
        } else if (tlResult.isFailed()) {
          return RunJobObjectActionResponse.failed().setCanRetry(tlResult.isCanRetry())
              .setReason(
                  Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
        }
      }

      // Mark the selected trasnporters
      sourceTransporterId = tlResult.getSourceTransporter().getId();
      // Both ids are kept on the instance so the next run can request the same pair. The response
      // stored just below is the one runCleanupAfterMainRun looks up to unlock them.
      targetTransporterId = tlResult.getTargetTransporter().getId();

      // we have transporters so we add the action state to the job object run context.. it
      // will be used by other steps after.
      jobObjectRunContext.addActionState(tlResult);

      // A select-again run does not report the transporters; only a fresh selection does.
      if (!againRequest) {
        // report the used transporters
        request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(),
            tlResult.getTargetTransporter());
      }
      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      // Any error, such as a wrong job type or missing load state, becomes a retryable failure;
      // hasRunOnce is still set in finally.
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    } finally {
      // Runs on every exit path, including the no-disks return, so RUNNING is reported even when
      // WAITING never was.
      hasRunOnce = true;
      // mark the job object as "RUNNING" again
      request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
    }
  }

  @Override
  public MODE getCleanupMode() {
    // Cleanup follows every main run whatever its outcome, so it must handle the case where no
    // selection was stored.
    return MODE.ALWAYS;
  }

  @Override
  public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
    try {
      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();
      assertSupportedJob(jobObjectRunContext.getJob(), getSupportedJobTypes());

      SourceObject sourceObject = jobObjectRunContext.getSourceObject();

      SelectAndLockTransportersResponse tlResult = jobObjectRunContext
          .getActionState(SelectAndLockTransportersResponse.class);

      // No stored response means run failed or returned before storing one, so there is nothing to
      // unlock and only this object's load is removed.
      if (tlResult == null) {
        // no transporters were locked: close our load request
        closeRequest(jobRunContext, sourceObject);
      } else {
        // If the job-level load state is missing, this throws and becomes a retryable failure.
        LoadResult transporterLoadResult = getTransporterLoadResult(jobRunContext, sourceObject);

        getService().unlockTransporters(new UnlockTransportersRequest()
            .setTransporterLoadResult(transporterLoadResult)
            .setTransporterLockResponse(tlResult));
      }
      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

  @Override
  public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
    try {
      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();
      assertSupportedJob(jobObjectRunContext.getJob(), getSupportedJobTypes());
      SourceObject sourceObject = jobObjectRunContext.getSourceObject();

      // Cancels this object's load request if it is still waiting; it does nothing when there is
      // no state or no entry.
      removeRequest(jobRunContext, sourceObject);

      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

  /**
   * Both lock flags default to false; subclasses override them to lock a side for some job types
   * or objects.
   */
  protected boolean isLockSourceTransporter(Job.TYPE jobType,
      SourceObject sourceObject) {
    return false;
  }

  protected boolean isLockTargetTransporter(Job.TYPE jobType,
      SourceObject sourceObject) {
    return false;
  }

  /**
   * Does the selection, re-selection and unlocking for the concrete action; run and cleanup both
   * call it.
   */
  protected abstract AbstractTransporterSelectionService getService();

  protected abstract Set<Job.TYPE> getSupportedJobTypes();

  /**
   * Hypervisor type sent with both kinds of selection request; subclasses may override it.
   */
  protected CommonConstants.HvType getHvType(Job job) {
    return job.getHvType();
  }

  ////// internal methods
  private void removeRequest(JobRunContext jobRunContext, SourceObject sourceObject) {
    // Finds the load entry by the source object's vid and asks the transporter service to cancel
    // its waiting request.
    ManageTransporterLoadState transporterLoadState = jobRunContext
        .getActionState(ManageTransporterLoadState.class);
    if (transporterLoadState != null) {
      LoadResult loadResult = transporterLoadState.getSourceObjectToLoad()
          .get(InventoryTypeService.toVid(sourceObject));
      if (loadResult != null) {
        transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
      }
    }
  }

  private void closeRequest(JobRunContext jobRunContext, SourceObject sourceObject) {
    // Unlike removeRequest, this removes the load itself; cleanup uses it when no transporters
    // were locked for the object.
    ManageTransporterLoadState transporterLoadState = jobRunContext
        .getActionState(ManageTransporterLoadState.class);
    if (transporterLoadState != null) {
      LoadResult loadResult = transporterLoadState.getSourceObjectToLoad()
          .get(InventoryTypeService.toVid(sourceObject));
      if (loadResult != null) {
        RemoveTransporterLoadRequest request = new RemoveTransporterLoadRequest(
            loadResult.getRequestId());
        transporterService.removeTransporterLoad(request);
      }
    }
  }

  /**
   * Public lookup of this source object's load entry by vid. A missing job-level state is an
   * error, while a missing entry just yields null.
   */
  public LoadResult getTransporterLoadResult(JobRunContext jobRunContext,
      SourceObject sourceObject)
      throws JobRunnerException {

    ManageTransporterLoadState transporterLoadState = jobRunContext
        .getActionState(ManageTransporterLoadState.class);
    if (transporterLoadState == null) {
      throw new JobRunnerException(
          Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
    }

    return transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
  }

  private int getDiskLoad(Job.TYPE jobType, SourceObject sourceObject) {
    // A flash-boot job always counts as one disk. Otherwise each mapping that is not skipped and
    // whose source is a virtual disk adds one: three mappings with one skipped and one not a disk
    // give 1.
    if (jobType == Job.TYPE.FLASH_BOOT) {
      return 1;
    } else {
      int diskLoad = 0;
      // calcluate the disk load for the job-object.
      for (ComponentMapping cm : sourceObject.getComponentMappings()) {
        if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
          diskLoad++;
        }
      }
      return diskLoad;
    }
  }

  /**
   * True only when a federated backup state exists and asks to retry with another target
   * repository; run then skips the select-again path.
   */
  protected boolean isChangeTargetRepository(JobObjectRunContext jobObjectRunContext) {
    FederatedBackupState federatedBackupState = jobObjectRunContext
        .getActionState(FederatedBackupState.class);
    if (federatedBackupState != null) {
      return federatedBackupState.isRetryToSelectOtherTargetRepository();
    }

    return false;
  }
}
