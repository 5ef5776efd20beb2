/*
 * Runs the data-copy step of a Nutanix VM recovery from tape, one savepoint at a time. On first
 * entry, run() has the tape recovery service compute the savepoints to recover and store them in
 * the job object's action state. It then calls runBySavepoint for each savepoint and gives each an
 * equal share of the progress range. runBySavepoint locks resources, builds a plugin
 * ExecuteJobRequest with preparePluginCall, runs the copy and records the cartridge reading
 * activity. If a savepoint is incomplete on its cartridge, it moves to the next cartridge and
 * calls itself again; after the last savepoint, analyzeTargetObject registers the recovered VM as
 * the job object's target.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobPluginEventListener;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobVolatileObjectListener;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToVmJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the data copy of a Nutanix VM recovery from a tape backup, savepoint by savepoint.
 */
@Component("NutanixRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyNutanix {
  /**
   * Used only in preparePluginCall, to select the savepoint named by the job object's savepoint
   * vid.
   */
  @Autowired
  private SavepointService savepointService;
  /**
   * Resolver handed to the disk and NIC mapping calls in preparePluginCall.
   */
  @Autowired
  @Qualifier("NutanixRecoveryMappingResolver")
  private RecoveryMappingResolver mappingResolver;
  /**
   * Supplies the tape-specific steps: computing savepoints, locking resources, cartridge activity
   * tracking, cartridge switching and resource release.
   */
  @Autowired
  private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;
  @Autowired
  protected TapeCartridgeService tapeCartridgeService;
  @Autowired
  protected TapeLibraryService tapeLibraryService;

  /**
   * Savepoints still to process. Filled only when run() finds no recovery action state; each entry
   * is removed once it finishes OK or SKIPPED, so the list keeps only what is left.
   */
  protected List<Savepoint> savepoints = new ArrayList<>();
  /**
   * Number of savepoints read from the recovery state, counted before the last one is copied to
   * the front. It is the progress divisor and the total shown in log lines.
   */
  private int recoverySpCount = 0;
  /**
   * Savepoints finished OK or SKIPPED so far. It picks each pass's progress slice and decides when
   * the last savepoint is reached.
   */
  private int recoveredSpCount = 0;
  /**
   * True when the recovery state listed exactly one savepoint; passed to the plugin as its
   * single-recovery-point flag.
   */
  private boolean singleSavepoint = false;

  //-- static fields
  /** Supported job type. */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);

  /** Supported job object source type. */
  private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

  @Override
  public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);
      JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
      assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

      // A missing action state means this is the first entry for the job object.
      // calcRecoverySavepoints stores the state in the context, so it is read again after that
      // call.
      RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext()
          .getActionState(RecoveryBackupFromTapeJobObjectState.class);
      if (recoveryState == null) {
        RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
        if (response.isFail()) {
          return response;
        }

        recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
        savepoints.addAll(recoveryState.getSavepointsForRecovery());
        recoverySpCount = savepoints.size();
        singleSavepoint = recoverySpCount == 1;

        // With several savepoints, the last one is also put first. [A,B,C] becomes [C,A,B,C] while
        // recoverySpCount stays 3, so the loop makes four passes.
        if (savepoints.size() > 1) {
          savepoints.add(0, savepoints.get(savepoints.size() - 1));
        }
        // The first plugin call is never marked as a following savepoint; the loop turns the flag
        // on after each savepoint that is not the list's last.
        request.getParentContext().setNextSavepoint(false);
      }

      JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
      ProgressListener progressListener = jobObjectRunListener.getProgressListener();
      // The aggregated listener is built for recoverySpCount savepoints and carries a
      // per-savepoint progress slice set in each pass.
      AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(
          alerter, request.getJobObjectRunListener(), recoverySpCount);

      // Each savepoint's share of the progress range, e.g. 10_000 / 3 = 3333 at high precision or
      // 100 / 3 = 33 otherwise. An empty list gives 0 and skips the division.
      int spProgressSpan = savepoints.isEmpty() ? 0 :
          ((progressListener.isHighPrecision() ? 10_000 : 100) / recoverySpCount);

      for (Iterator<Savepoint> iterator = savepoints.iterator(); iterator.hasNext(); ) {
        if (isStopped()) {
          return RunJobObjectActionResponse.stopped();
        }
        Savepoint savepoint = iterator.next();

        // Reattached every pass because the custom state read below may have changed during the
        // previous plugin call.
        jobObject = gr.reattach(jobObject);
        // No custom state yet means no target VM has been created; with a single savepoint both
        // this line and the next log line are written.
        if (jobObject.getCustomState() == null) {
          alerter.l7info(Options.prefixedBy(jobObject, savepoint),
              "services.tape.job.action.run.sp.create.vm");
        }

        if (singleSavepoint || jobObject.getCustomState() != null) {
          alerter.l7info(Options.prefixedBy(jobObject, savepoint),
              "services.tape.job.action.run.sp", recoveredSpCount+1, recoverySpCount);
        }
        // For [C,A,B,C] with recoverySpCount 3, this is true only in the fourth pass, when
        // recoveredSpCount has reached 3; a single savepoint is always last.
        boolean lastSavepoint = singleSavepoint || recoveredSpCount == recoverySpCount;

        // The slice for this pass runs from recoveredSpCount * span to the next multiple, e.g.
        // 3333 to 6666 for the second of three at high precision.
        int progress = recoveredSpCount * spProgressSpan;
        ProgressListener spProgressListener = progressListener.withSpan(progress, (recoveredSpCount + 1) * spProgressSpan);
        aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
        // The request now carries the aggregated listener, so progress reported during
        // runBySavepoint is mapped into this pass's slice.
        request.setJobObjectRunListener(aggregatedJobObjectRunListener);

        RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);

        switch (response.getResult()) {
          case OK:
          case SKIPPED:
            // Marks the next plugin call as following a savepoint unless this id matches the
            // list's last entry. For [C,A,B,C], the flag is set after C, A and B but left alone
            // after the final C.
            if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
              request.getParentContext().setNextSavepoint(true);
            }
            // Removing the finished savepoint keeps the field in step with the work that is left
            // if run() is entered again on this instance.
            iterator.remove();
            // Closing the last plugin call is guarded on its own, so an error there is logged and
            // does not fail a savepoint that was already copied.
            try {
              if (lastSavepoint) {
                closeLastPluginCall(jobObject);
              }
            } catch (Throwable t) {
              alerter.error(t);
            }
            recoveredSpCount++;
            progress = recoveredSpCount * spProgressSpan;
            jobObjectRunListener.reportProgress(progress);
            // Logs progress divided by 100, e.g. 3333 gives 33.33 at high precision.
            alerter.l7info("services.jobrunner.jo.action.backup.done.sp", savepoint.getUuid(), Float.valueOf(progress / 100f));
            break;

          // The data-copy step is finished on the listener and the response is passed on
          // unchanged; the savepoint stays in the list and the counter is not raised.
          case FAILED:
          case STOPPED:
            aggregatedJobObjectRunListener.finishDataCopy();
            return response;

          default:
            // Any other result throws, and the catch below turns it into a retryable failure.
            throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
        }
      }

      // With nothing recovered, for example an empty savepoint list, the step is reported as
      // skipped instead of finished.
      if (recoveredSpCount == 0) {
        aggregatedJobObjectRunListener.skipStepDataCopy();
      } else {
        aggregatedJobObjectRunListener.finishDataCopy();
      }

      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

  private RunJobObjectActionResponse runBySavepoint(final RunJobObjectActionRequest request, Savepoint savepoint,
        boolean lastSavepoint) {
    try {
      // Picks and locks transporters and other resources for this savepoint; any non-OK result is
      // returned before the plugin is prepared.
      RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);

      if (!response.isOk()) {
        return response;
      }

      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
      JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
      // Job-level tape state, read from the parent context, used to record when a cartridge is
      // read and how the reading ended.
      TapeCartridgeExecutionOrderState tapeJobState =
          jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
      RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(
          RecoveryBackupFromTapeJobObjectState.class);

      // Holder of the hypervisor plugin services; its job service is chosen below by the backup
      // object's hypervisor type.
      final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
      // The source and target transporters passed to the plugin are read from this action state.
      final SelectAndLockTransportersResponse detectionResponse =
          jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
      SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

      final BackupObject sourceItem =
          InventoryUtils.getExisting(gr, jobObject.getSourceVid());

      final JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

      int disksToProcess = 1;
      BandwidthAllocationState bandwidthAllocationState =
          jobObjectRunContext.getActionState(BandwidthAllocationState.class);
      // The cartridge named by the recovery state; on the recursive call after
      // selectNextCartridge, this picks up the newly selected cartridge.
      TapeCartridge sourceCartridge = gr.reattach(recoveryState.getCurrentCartridge());

      // Tells whether this cartridge holds the final part of the current savepoint.
      // preparePluginCall marks the last recovery point only when this and lastSavepoint are both
      // true.
      boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);

      alerter.l7info(Options.prefixedBy(
          jobObject, savepoint, sourceCartridge), "services.tape.job.run.by.sp",
          lastSavepoint, lastSavepointPart);

      // preparePluginCall runs inside gr.readAndReturn and gets the recovery state's current
      // savepoint, not the loop's savepoint parameter.
      final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(
          new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() throws Exception {
          return (T) preparePluginCall(jobObject, jobExecution,
              detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
              jobRunContext.getJobRunStatistics().getJobStarted(), 1,
              request.getJobObjectRunListener(),
              bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
              sourceCartridge, recoveryState.getCurrentSavepoint(), lastSavepoint, lastSavepointPart,
              jobRunContext.isNextSavepoint());
          }
        });

      // Cartridge reading is recorded as started before the copy. Below, it is closed by
      // finishReadingCartridge on OK or STOPPED, or by finishReadingFailedCartridgeActivity on
      // failure.
      recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState, sourceCartridge,
          getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

      RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
          .setSrcInfo(srcInfo)
          .setPluginRequest(pluginJobRequest)
          .setPluginJobService(pluginJobService)
          .setContext(jobObjectRunContext);

      RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
      response = createResponse(runDataCopyResponse);

      // OK and STOPPED close the cartridge reading and, for the last savepoint, resolve the
      // recovered VM; a SKIPPED result is returned without either step.
      if (!response.isFail()) {

        if (response.isOk() || response.isStopped()) {
          recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState, sourceCartridge,
              recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
              getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
          if (lastSavepoint) {
            analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
          }
        }
        return response;
      }

      // The plugin's final state goes to the failure record only when it is a tape recovery
      // finished state; otherwise null is passed.
      TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
      if (runDataCopyResponse.getLastPluginJobState() != null
          && runDataCopyResponse.getLastPluginJobState() instanceof TapeBackupRecoveryFinishedJobStateInfo) {
        jobStateInfo = ((TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState());
      }

      recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(job, jobObject, jobStateInfo, tapeJobState,
          sourceCartridge,
          recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
          getCurrentInitiator(jobRunContext),
          jobRunContext.getInitiatedByInfo());
      // After a failure the next plugin call is not marked as following a savepoint, and that
      // includes a retry on another cartridge.
      jobRunContext.setNextSavepoint(false);

      // Only a failure reported as an incomplete savepoint tries another cartridge; every other
      // failure ends here.
      if (!runDataCopyResponse.isFailedByIncompleteSavepoint()) {
        return response;
      }

      // On OK the whole method runs again for the same savepoint: lock, prepare, copy. This
      // repeats until the copy stops failing this way or no next cartridge is selected.
      response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);

      if (response.isOk()) {
        return runBySavepoint(request, savepoint, lastSavepoint);
      }

      return response;
    } catch (Throwable t) {
      alerter.error(t);
      // The retry flag comes from a JobActionException, e.g. false for the
      // missing-encryption-password case in preparePluginCall; any other throwable is retryable.
      return RunJobObjectActionResponse.failed(t).setCanRetry(
          t instanceof JobActionException ? ((JobActionException) t).isCanRetry() : true);
    }
  }

  @Override
  public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
    // Fixed weight, whatever the context: 100 for the data-copy run here against 2 for post-run.
    return 100;
  }

  @Override
  public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
    return 2;
  }

  /**
   * Before the base class closes the last plugin call, the target VM stored on the job object is
   * copied into that plugin job. On the last savepoint it was just set by analyzeTargetObject. The
   * cast expects a TapeBackupRecoveryJobImpl; any other type throws ClassCastException, which
   * run() logs.
   */
  @Override
  protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
    com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
    if(pluginJob != null) {
      JobObject jobObject = gr.reattach(sourceObject);

      if(jobObject.getTargetVid() != null) {
        VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
        if (vm != null) {
          ((TapeBackupRecoveryJobImpl) pluginJob).setTargetVm(
              new JobObjectInfo(vm.getUuid(), vm.getName()));
        }
      }
    }
    super.closeLastPluginCall(sourceObject);
  }

  /**
   * Builds the plugin job for one savepoint and cartridge, plus the progress, custom-state,
   * volatile-object, event and lock listeners the plugin reports through. It throws a
   * non-retryable JobActionException when an encrypted backup has no password.
   */
  private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution
      jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime
      startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener, @N Long
      bandwidthLimit, TapeCartridge tapeCartridge, Savepoint savepoint, boolean lastSavepoint,
      boolean lastSavepointPart, boolean nextSavepoint) throws Exception {
    // Reattached because the caller's entities may belong to another session; this method runs
    // inside a read closure.
    jobObject = gr.reattach(jobObject);
    Job job = jobObject.getJob();
    jobExecution = gr.reattach(jobExecution);

    TapeBackupRecoveryJobImpl pluginJob = new TapeBackupRecoveryJobImpl();

    final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
    NutanixCluster targetLu = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
    NutanixDiscoveryItem targetDi = targetLu.getDiscoveryItem();
    final VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

    com.company.product.api.plugin.features.transporter.model.TransporterHostInfo
        sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);

    NutanixTransporterHostInfo targetTransporterInfo = null;

    // A target transporter is optional; without one the plugin receives null target transporter
    // info and no exclusive lock is created for it.
    if (targetTransporter != null) {
      NutanixHypervisorHostInfo targetHostInfo = nutanixPluginDtoHelperService.toPluginType(targetDi);

      VirtualMachine targetTransporterVm;
      targetTransporterVm = targetTransporter.getNutanixDeploymentInfo().getVm();

      targetTransporterInfo = NutanixPluginDtoHelperService.toPluginType(
          targetTransporter, targetHostInfo, targetTransporterVm,
          TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));
    }

    TargetHostInfo targetHostInfo = nutanixPluginDtoHelperService.toPluginTargetHostType(targetDi);

    // The savepoint vid is split into a pair whose second element is the savepoint id; when the
    // vid yields no pair, null is passed as the id.
    Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
    SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(
        (spInfo == null) ? null : spInfo.getTwo(), sourceItem, false);

    // Disk and NIC mappings are built from the selected savepoint, using the recovery mapping
    // resolver.
    Map<String, String> vdiskMapping =  dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject,
        getActivityType(), spSelectionResult, mappingResolver);
    Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

    JobOptions jobOptions = job.getJobOptions();

    // The target VM name follows the job's naming type and is built from the source name and the
    // job object's target name.
    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

    final String annotation = Lang.get("nutanix.services.job.execution.annotation", BrandingResolver.getApplicationName(),
        RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

    BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(vdiskMapping, vnicMapping);

    com.company.product.api.plugin.features.job.JobConstants.TRANSPORT_MODE
        transporterMode = DtoHelperService.convertTo(
        com.company.product.api.plugin.features.job.JobConstants.TRANSPORT_MODE.class,
        jobOptions.getTransporterMode());

    // Data encryption is on only for the NORMAL mode, and thin disks only for FORCE_THIN; every
    // other mode gives false.
    boolean useEncryption = JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode());
    boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

    com.company.product.api.plugin.features.job.JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
        getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

    // The start time is moved to the job's timezone and then used for both the start date and its
    // English-formatted string.
    DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

    BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
        .getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());

    // An encrypted backup that still needs a password raises the EventBecr002 alarm and a
    // non-retryable exception before any plugin call.
    if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
      alarm(new EventBecr002(job, sourceItem, describe(job)));
      throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
    }

    // Encrypted backups also have the transporter pair checked for compatibility.
    if (backupEncryptionInfo.isUseBackupEncryption()) {
      validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
    }

    // The target VM is null until a target vid is stored, e.g. before the first savepoint creates
    // the VM. The last-recovery-point flag needs both the last savepoint and the last cartridge
    // part: the last savepoint's first of two cartridges gives false.
    pluginJob
        .setName(job.getName())
        .setInitialAnnotation(annotation)
        .setUuid(UUID.randomUUID().toString())
        .setJobStartDate(jobStart)
        .setSourceTransporter(sourceTransporterInfo)
        .setTargetTransporter(targetTransporterInfo)
        .setDisksToProcess(disksToProcess)
        .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
        .setTargetHostInfo(targetHostInfo)
        .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
        .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
        .setSingleRecoveryPoint(singleSavepoint)
        .setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
        .setMappingInfo(mappingInfo)
        .setTargetVmName(targetVmName)
        .setSourceSavepointIdentifier(savepoint.getUuid())
        .setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
        .setNextSavepoint(nextSavepoint)
        .setPowerVmOn(jobOptions.getPowerVmsOn())
        .setGenerateMac(jobOptions.getGenerateMac())
        .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
        .setConvertToThinDisk(convertToDiskToThin)
        .setNetworkAccelerationMode(networkAccelerationMode)
        .setTransporterMode(transporterMode)
        .setEncryptData(useEncryption)
        .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
        .setBandwidthLimit(bandwidthLimit)
        .setProfilingEnabled(jobOptions.isProfilingEnabled())
        .setBackupEncryptionInfo(backupEncryptionInfo);
    // The job object's custom state goes into the plugin job, so each call receives the state
    // stored for this job object.
    pluginJob.setCustomState(jobObject.getCustomState());

    // One account info is shared by all listeners created below.
    BasicAccountInfo accountInfo = BasicAccountInfo.create();

    JobProgressListenerImpl jpl = new JobProgressListenerImpl(
        alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);

    JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

    NutanixJobVolatileObjectListener vol = new NutanixJobVolatileObjectListener(volatileObjectService, gr, runAsService,
        accountInfo, job, null, targetDi, null,
        targetDi, activity);

    PluginEventListener jel = new NutanixJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
        activity, integrationLocatorService, alerter, accountInfo,
        job, jobExecution, jobObject, sourceTransporter, targetTransporter, targetVmName, null, null);

    // Locks the plugin takes are owned by the job, with the recovery-run reason.
    PluginLockService pluginLockService = new PluginLockServiceImpl(
        alerter, runAsService, lockService, LockOwner.create(job),
        LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

    return new ExecuteJobRequest().setJob(pluginJob)
        .setJobProgressListener(jpl)
        .setCustomStateListener(csl)
        .setJobVolatileObjectListener(vol)
        .setJobStopListener(getPluginStopListener())
        .setJobEventListener(jel)
        .setLockService(pluginLockService);
  }

  private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo,
                                   boolean wasStopped) throws JobRunnerException {
    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
    // Without a tape recovery finished state there is nothing to resolve, and the target is left
    // unchanged.
    if (!(lastJobState instanceof TapeBackupRecoveryFinishedJobStateInfo)) {
      return;
    }

    TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) lastJobState;

    // A missing recovered VM id is accepted only when the run was stopped; otherwise it fails with
    // the no.vm2 message.
    if (finishedJob.getRecoveredVmIdentifier() == null) {
      if (wasStopped) {
        // The run was stopped before a VM was recovered
        return;
      } else {
        throw new JobRunnerException(Lang.get(
            "nutanix.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
      }
    }

    jobObject = gr.reattach(jobObject);

    try {
      final String targetVid = jobObject.getTargetLuVid();

      // Inside a read closure, the target cluster is loaded from inventory and the recovered VM is
      // fetched through the Nutanix API by its UUID. The result is wrapped into an accounting
      // request.
      AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() throws Exception {
          DiscoveryItemAware<NutanixDiscoveryItem> targetLu =
              InventoryUtils.getExisting(gr, targetVid);
          String vmUuid = finishedJob.getRecoveredVmIdentifier();
          ApiClient2 apiClient = NutanixUtils.createApiClient(targetLu.getDiscoveryItem());
          GetDtoUhuraVmConfigDTO vmDto = NutanixUtils.getVm(apiClient, vmUuid);
          return (T) new AccountVirtualMachineRequest(vmDto, targetLu.getDiscoveryItem());
        }
      });

      // Accounting brings the VM into inventory; when a VM comes back, its vid becomes the job
      // object's target vid.
      AccountVirtualMachineResponse accountResponse =
          nutanixDiscoveryService.accountVirtualMachine(accountRequest);
      VirtualMachine vm = accountResponse.getVm();
      if (vm != null) {
        vm = gr.reattach(vm);
        jobObject.setTargetVid(InventoryTypeService.toVid(vm));
        gr.save(jobObject);
      }
    } catch (Throwable t) {
      // Every error during lookup or accounting is rethrown as a JobRunnerException.
      throw new JobRunnerException(t);
    }

    // A target vid, possibly set by an earlier run, lets the edit changes be applied in a write
    // transaction; without one the method fails with the no.vm1 message.
    if (jobObject.getTargetVid() != null) {
      try {
        JobObject finalJobObject = jobObject;
        gr.write(() -> {
          JobObject jo = gr.reattach(finalJobObject);
          jo.applyEditChanges();
          gr.save(jo);
        });
      } catch (Exception e) {
        throw new JobRunnerException(e);
      }
    } else {
      throw new JobRunnerException(Lang.get(
          "nutanix.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
    }
  }

  @Override
  public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
    try {
      // Prepared resources are released first, and errors here are only logged, so the base class
      // post-run always runs.
      recoveryTapeBackupToVmJobService.resetPreparedResources(request);
    } catch(Throwable t) {
      alerter.error(t);
    }
    return super.postRun(request);
  }
}
