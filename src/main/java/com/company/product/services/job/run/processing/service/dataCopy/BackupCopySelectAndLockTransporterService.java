/*
 * Reserves transporter load for one backup-copy job object. It first checks that both transporters
 * are reachable, and alarms and fails if either is not. It sizes the request from the disk count
 * of the backup's latest savepoint and asks the transporter service to allocate it, reporting
 * WAITING, then RUNNING, around that call. On success it stores the load response and the
 * transporter selection in the job object's context for later actions. It expects the parent run
 * context to already hold a ManageTransporterLoadState with an entry for this source object.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Acquires loads for 2 transporters for backup copy 
 */
@Service
public class BackupCopySelectAndLockTransporterService {

  /**
   * Spring-injected collaborators; the alerter is the "AlerterJobs" one.
   */
  @Autowired
  private GenericResolver gr;
  @Autowired
  @Qualifier("AlerterJobs")
  private Alerter alerter;
  @Autowired
  private TransporterService transporterService;
  @Autowired
  private EventRenderingService eventRenderingService;

  /**
   * Finds and loads source and target transporters 
   * @param request necessary wrapper with all info
   * @param sourceTransporter source transporter
   * @param targetTransporter target transporter
   * @return SUCCESS when both transporters are accessible and load was acquired
   * FAIL when non accessible
   */
  public RunJobObjectActionResponse selectAndLockTransporter(RunJobObjectActionRequest request, 
                                                             TransporterHost sourceTransporter, TransporterHost targetTransporter) {
    // Any Throwable is logged and turned into a retryable failure, so callers see a response
    // rather than an exception.
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();
      JobRunContext jobRunContext = request.getParentContext();
      // This state must already have been stored in the parent run context by an earlier
      // transporter-load action.
      ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);

      SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
      // The existing load result for this source object is looked up by its vid and passed to the
      // allocation request.
      LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
      // The map and the two-slot array are filled inside the read lambda, which cannot assign
      // local variables, so mutable containers are declared here.
      Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();
      Long[] usedTransporters = new Long[2];

      // The alarm names the source transporter if it is inaccessible, otherwise the target. This
      // failure is not marked retryable, unlike the later ones.
      if (!sourceTransporter.isAccessible() || !targetTransporter.isAccessible()) {
        BackupObject backupObject = (BackupObject)InventoryUtils.get(gr, sourceObject.getSourceVid());
        alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex29(jobRunContext.getJob(), null, 
            !sourceTransporter.isAccessible() ? sourceTransporter : targetTransporter, backupObject,
            eventRenderingService.describe(EventConstants.ACTIVITY.BACKUP_COPY, jobRunContext.getJob().getHvType(), 
                sourceObject.getSourceVid())));
        return RunJobObjectActionResponse.failed();
      }
      
      gr.read(() -> {
        BackupObject localSourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());

        Savepoint lastSp = localSourceBo.getLastSavepoint();
        // The count is the number of virtual disks in the last savepoint, or 1 when there is no
        // savepoint or it has no disks. For example, 3 disks request 3 GENERIC_TASK units; no
        // savepoint requests 1.
        int diskCount = lastSp != null && lastSp.getVirtualDisks().size() > 0
            ? lastSp.getVirtualDisks().size() : 1;

        loadMap.put(sourceTransporter.getId(),
            new LoadDetailsRequestHolder(CollectionUtils.map(
                TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
        // When source and target are the same host, the map keeps a single entry of diskCount
        // units for it.
        if (!sourceTransporter.getId().equals(targetTransporter.getId())) {
          loadMap.put(targetTransporter.getId(),
              new LoadDetailsRequestHolder(CollectionUtils.map(
                  TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
        }
        // The ids are kept so they can be reported after the load is granted.
        usedTransporters[0] = sourceTransporter.getId();
        usedTransporters[1] = targetTransporter.getId();
      });
      // WAITING covers the allocation request, and RUNNING is reported once the service responds.
      request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
      AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(
          new AssignTransporterJobLoadRequest(loadResult, loadMap, false, null));
      request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);

      AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
      // SATISFIED continues. STOPPED or CANCELLED yields a stopped response. Any other result
      // fails as retryable, with a localized reason that includes the result.
      if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
        if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED ||
            loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
          return RunJobObjectActionResponse.stopped();
        }
        String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.not.satisfied", loadResponseResult);
        return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(reason);
      }

      // Later actions read the allocated load and the chosen source/target pair from the job
      // object context.
      jobObjectRunContext.addActionState(loadResponse);
      jobObjectRunContext.addActionState(SelectAndLockTransportersResponse.success(sourceTransporter, targetTransporter,
          loadResponse.getAllocatedLoad(), null));
      // Reported only after a successful allocation, so failed or stopped attempts report no
      // transporters.
      request.getJobObjectRunListener().reportUsedTransporters(usedTransporters[0],usedTransporters[1]);

      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }
}
