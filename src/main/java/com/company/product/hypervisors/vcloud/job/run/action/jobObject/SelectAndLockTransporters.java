/*
 * Chooses and locks the source and target transporters for a vCloud job object. vApp sources, and
 * backups whose recorded source type is a vCloud vApp, go through selectAndLockTransportersForVapp
 * with the target storage vid. All other sources are handed to the inherited run, which gets its
 * service and job types from getService and getSupportedJobTypes. On the vApp path, success stores
 * both transporter ids in inherited fields, adds the selection response to the context's action
 * state and reports the transporters to the run listener.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.job.run.action.transporter.VcloudTransporterSelectionService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("VcloudSelectAndLockTransporters")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

  public static final String                             BEAN_NAME                 = "VcloudSelectAndLockTransporters";

  /**
   * Used directly on the vApp path and also returned by getService for the inherited path, so both
   * paths share one selection service.
   */
  @Autowired
  protected VcloudTransporterSelectionService            vcloudTransporterSelectionService;

  /**
   * Returned by getSupportedJobTypes so that the inherited code can check the job type on the
   * non-vApp path.
   */
  private static final Set<Job.TYPE>                     SUPPORTED_JOB_TYPE        = CollectionUtils.set(Job.TYPE.BACKUP,
                                                                                                         Job.TYPE.REPLICATION,
                                                                                                         Job.TYPE.RECOVERY_VMS,
                                                                                                         Job.TYPE.FLASH_BOOT,
                                                                                                         Job.TYPE.REPLICA_FAILBACK);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    JobObjectRunContext jobObjectRunContext = request.getContext();
    SourceObject sourceObject = jobObjectRunContext.getSourceObject();
    // Computed before the branch, but only the vApp call receives it here; super.run gets just the
    // request.
    String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
    if (isVapp(sourceObject)) { // case of VApp or VApp backup
      final SelectAndLockTransportersResponse tlResult = vcloudTransporterSelectionService.selectAndLockTransportersForVapp(request,
                                                                                                                  targetStorageVid);
      // Stopped is tested before failed, so a result that is both stopped and failed returns
      // stopped. A result that is neither falls through to the success handling.
      if (tlResult.isFailed() || tlResult.isStopped()) {
        alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended",
                       tlResult.getResult());
        if (tlResult.isStopped()) {
          return RunJobObjectActionResponse.stopped();
        }
        if (tlResult.isFailed()) {
          // Retry permission is copied from the selection result instead of being fixed to false.
          return RunJobObjectActionResponse.failed()
                                           .setCanRetry(tlResult.isCanRetry())
                                           .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
        }
      }
      // On success, both transporter ids are kept in inherited fields alongside the full response
      // stored in the context below.
      sourceTransporterId = tlResult.getSourceTransporter()
                                    .getId();
      targetTransporterId = tlResult.getTargetTransporter()
                                    .getId();
      // Stored by its type so that later actions in the same run can fetch it from the context, as
      // RemoveSourceVmTemporarySnapshots does for IctJobObjectState.
      jobObjectRunContext.addActionState(tlResult);
      request.getJobObjectRunListener()
             .reportUsedTransporters(tlResult.getSourceTransporter(),
                                     tlResult.getTargetTransporter());
      return RunJobObjectActionResponse.succeeded();
    }
    return super.run(request);
  }

  /**
   * Returns true for a vApp vid, and for a backup object whose source type is VCLOUD_VAPP. A VM or
   * a backup of a VM gives false and takes the inherited path.
   */
  private boolean isVapp(SourceObject sourceObject) {
    if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
      return true;
    }
    if (InventoryTypeService.isBackup(sourceObject.getSourceVid())) {
      BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());
      return bo.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
    }
    return false;
  }

  @Override
  protected Set<Job.TYPE> getSupportedJobTypes() {
    return SUPPORTED_JOB_TYPE;
  }

  @Override
  protected AbstractTransporterSelectionService getService() {
    return vcloudTransporterSelectionService;
  }

  /**
   * Returns a fixed weight for every job object, whatever the context holds.
   */
  @Override
  public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
    return CommonConstants.VCLOUD_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
  }
}
