/*
 * Runs the data-copy step of a VMware backup for one job object and turns the plugin's result into
 * a job-object action response. run checks the job type, marks the execution as a storage-snapshot
 * backup when the VM has a storage-snapshot entry, and then calls runInternal. runInternal builds
 * a request through createDataCopyRequest and preparePluginCall and executes it, running it once
 * more if a corrupted savepoint or an invalid disk mapping is detected. preparePluginCall fills a
 * VmBackupJobImpl from inventory items, job options, encryption settings and action states that
 * earlier steps stored in the run contexts, and adds the listeners the plugin reports through.
 * runCount is per-instance state that feeds the disk-count decision on each request.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.StorageSnapshotInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup from the Spring container yields
 * a new instance whose runCount starts at 0.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope(value = "prototype")
public class BackupDataCopy extends AbstractDataCopyVmware
{
  public static final String BEAN_NAME = "VmwareBackupDataCopy";

  /**
   * Only BACKUP jobs are accepted; run passes this set to assertSupportedJob before doing any
   * work.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
  /**
   * Counts finished run calls on this instance, whatever their outcome, and is passed to
   * determineProcessedDiskCount each time a request is built.
   */
  private int runCount = 0;

  /**
   * Used to load, save and reattach persistent entities such as JobExecution, JobObject and
   * inventory items.
   */
  @Autowired
  private GenericResolver gr;

  /**
   * Any Throwable, including a rejected job type, is reported through the alerter and becomes a
   * failed response with canRetry set to true rather than being thrown to the caller.
   */
  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
  {
    try
    {
      final JobObjectRunContext jobObjectRunContext = request.getContext();
      final Job job = jobObjectRunContext.getJob();
      // Runs first, so an unsupported job type fails before the execution is changed or any plugin
      // call is made.
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      // setting VM backup method to 'storage snapshot' if vm has to be backed up from storage snapshot
      if(isBackupFromStorageSnapshotEnabled(jobObjectRunContext)) {
        // The backup method is persisted on the execution before the data copy starts, and only
        // when the VM has an entry in the storage-snapshot state.
        final JobExecution jobExecution = jobObjectRunContext.getJobExecutionStep().getJobExecution();
        jobExecution.setBackupMethodMode(JobExecution.BACKUP_METHOD_MODE.STORAGE_SNAPSHOT);
        gr.save(jobExecution);
      }

      // runInternal may have executed the plugin call twice; only the last response reaches
      // createResponse.
      final RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
      final RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

      if (response.isOk() || response.isStopped()) //analyze target storage for ok and cancelled actions
      {
        final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        // The execution is read by the parent context's execution id to supply the schedule name
        // passed to the analysis below.
        final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
        // The last plugin job is passed as a VmBackupJob; the fifth argument is always null here,
        // and the stopped flag tells the analysis whether the action was cancelled.
        dataCopyProcessingService.analyzeBackupObjectTarget(
            runDataCopyResponse,
            jobObjectRunContext.getSourceObject(),
            jobObjectRunContext.getSrcInfo(),
            response.isStopped(),
            null,
            jobObjectRunContext.getJobExecutionStep(),
            (VmBackupJob) getLastPluginJob(),
            jobExecution.getSummary().getScheduleName(),
            getKeepImmutableSavepointCountInMinutes(jobRunContext),
            getTargetStorageVid(jobObjectRunContext)
        );
      }

      // Only an OK result reports the differential tracking change; a stopped run still gets the
      // target analysis above but not this report.
      if (response.isOk())
        request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);

      return response;
    }
    catch (Throwable t)
    {
      // Failure path: the error is reported once here and the step is marked as retryable.
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    } finally
    {
      // Incremented in finally, so a failed or stopped run still raises the count that the next
      // run's disk-count decision sees.
      runCount++;
    }
  }

  /**
   * True only when the parent context holds BackupFromStorageSnapshotInfo and that info has an
   * entry for this object's source vid. For example, with snapshot info present but no entry for
   * the VM, the result is false and the normal backup method is kept.
   */
  private boolean isBackupFromStorageSnapshotEnabled(JobObjectRunContext jobObjectRunContext)
  {
    final BackupFromStorageSnapshotInfo storageSnapshotInfo = jobObjectRunContext.getParentContext().getActionState(BackupFromStorageSnapshotInfo.class);
    boolean enabled = false;
    if(storageSnapshotInfo != null) {
      // The source object is cast to JobObject, so this check assumes the context carries a
      // JobObject.
      final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
      final String sourceVid = jobObject.getSourceVid();
      final StorageSnapshotVmInfo storageSnapshotVmInfo = storageSnapshotInfo.getStorageSnapshotVmInfo(sourceVid);
      if(storageSnapshotVmInfo != null)
        enabled = true;
    }
    return enabled;
  }

  //////////////////////////////////////////////////////////////////////////////////
  // Weights
  //////////////////////////////////////////////////////////////////////////////////

  @Override
  public int getRunWeight(JobObjectRunContext jobObjectRunContext)
  {
    // Returns a fixed weight, whatever the context.
    return CommonConstants.VMWARE_BACKUP_DATA_COPY_WEIGHT;
  }

  //////////////////////////////////////////////////////////////////////////////////
  // Execution flow
  //////////////////////////////////////////////////////////////////////////////////

  private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener) throws Exception
  {
    // Builds and executes the plugin call. A differential-tracking error returns at once, and a
    // detected savepoint corruption or invalid disk mapping triggers exactly one more attempt.
    RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
    RunDataCopyResponse response = runDataCopyCall(request);

    if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR))
    {
      // The response is returned as it is after retries are prohibited, so the corruption and
      // disk-mapping checks below never run for this reason.
      prohibitRetryOnDifferentialError(jobObjectRunContext, response);
      return response;
    }

    final SourceObject jobObject = jobObjectRunContext.getSourceObject();
    final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
    // The checks short-circuit: when detectBackup returns true the disk-mapping check is skipped.
    // The request is rebuilt from scratch so the last failure reason is read again. runCount is
    // unchanged between the two attempts, and the second response is returned whatever its result.
    if (savepointCorruptionHandlingService.detectBackup(jobObject, response, activity) || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
      request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
      response = runDataCopyCall(request);
    }

    return response;
  }

  /**
   * Reads the action states that earlier steps stored. The plugin holder, transporter selection,
   * differential mode and backup mode are dereferenced without checks and must be present, while
   * bandwidth and storage-snapshot state may be null.
   */
  private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, final ExtendedCallResult.REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener) throws Exception
  {
    final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
    final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
    final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
    final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
    final GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
    final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
    // The plugin job service is chosen by the source object's hypervisor type.
    final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

    final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
    // The job start time comes from the run statistics and is converted to the job's timezone
    // later in preparePluginCall.
    final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
    // The first argument is true only when the previous attempt failed with
    // GENERIC_TRANSPORTER_ERROR. Comparing with the constant on the left also gives false when no
    // failure reason is recorded.
    final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);

    final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
    final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
    final BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);

    // preparePluginCall runs inside gr.readAndReturn, and the entities it uses are reattached
    // there. The closure's result is cast unchecked to the requested type, ExecuteJobRequest.
    final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure()
    {
      @Override
      public <T> T execute() throws Exception
      {
        // A missing bandwidth state is passed on as a null limit.
        return (T)preparePluginCall(
          jobObject, jobExecution,
          detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
          executionStartTime, disksToProcess,
          jobObjectRunContext.isSkipSwap(),
          jobObjectRunContext.isSkipUnusedBlocks(),
          differentialModeResponse.getDifferentialTrackingMode(),
          differentialModeResponse.getDifferentialTrackingFallbackAction(),
          differentialModeResponse.isResetHypervisorBeforeRun(),
          jobObjectRunListener, backupModeResponse.isFullBackup(),
          backupModeResponse.getFullBackupMode(),
          bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
          storageSnapshotInfo,
          jobObjectRunContext
        );
      }
    });


    // Bundles the plugin request with the source info, the plugin job service and the context for
    // runDataCopyCall.
    final RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
        .setSrcInfo(srcInfo)
        .setPluginRequest(pluginJobRequest)
        .setPluginJobService(pluginJobService)
        .setContext(jobObjectRunContext);

    return runDataCopyRequest;
  }

  //////////////////////////////////////////////////////////////////////////////////
  // Plugin call
  //////////////////////////////////////////////////////////////////////////////////

  // passes the target backup object to the last plugin job before closing it
  @Override
  protected void closeLastPluginCall(SourceObject jobObject) throws JobRunnerException
  {
    // When no plugin job exists, nothing is attached, but the superclass close still runs.
    final com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
    if (pluginJob != null)
    {
      // The job object is reattached before its target vid is read, and the reattached instance is
      // the one handed to the superclass.
      jobObject = gr.reattach(jobObject);
      if (jobObject.getTargetVid() != null)
      {
        // When there is no target vid or no backup object for it, the plugin job keeps whatever
        // target it already had.
        final BackupObject bo = InventoryUtils.get(gr, jobObject.getTargetVid());
        if (bo != null) // backup object may not exist yet
          ((VmBackupJobImpl)pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
      }
    }
    super.closeLastPluginCall(jobObject);
  }

  /**
   * Builds the complete plugin backup job for one VM from the given states and returns it with its
   * listeners. Nullable inputs are the bandwidth limit and the storage-snapshot info, and the
   * target transporter is also checked for null.
   */
  private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
      TransporterHost sourceTransporter, TransporterHost targetTransporter,
      DateTime startTime, int disksToProcess,
      boolean skipSwap, boolean skipUnusedBlocks, JobConstants.DIFF_TRACKING_MODE differentialTrackingMode, JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction, boolean resetHypervisorBeforeRun, JobObjectRunListener jobObjectRunListener,
      boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, @N Long bandwidthLimit, @N final BackupFromStorageSnapshotInfo storageSnapshotInfo, JobObjectRunContext jobObjectRunContext) throws Exception
  {
    // Both entities are reattached because they were loaded outside this read closure and their
    // relations are navigated below.
    jobObject = gr.reattach(jobObject);
    final Job job = jobObject.getJob();
    jobExecution = gr.reattach(jobExecution);

    final VmBackupJobImpl pluginJob = new VmBackupJobImpl();
    // getExisting is used, so the source VM must already be in inventory; its discovery item
    // supplies host info, the transporter VM lookup and the listeners.
    final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
    final VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
    final VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);

    // With a storage-snapshot entry for this VM, the plugin sees the snapshot VM's mor id and name
    // plus snapshot and datastore details. Otherwise it sees the inventory VM itself and
    // joSnapshotInfo stays null.
    final StorageSnapshotVmInfo storageSnapshotVmInfo =  storageSnapshotInfo == null ? null : storageSnapshotInfo.getStorageSnapshotVmInfo(jobObject.getSourceVid());
    StorageSnapshotInfo joSnapshotInfo = null;
    final JobObjectInfo sourceVm;
    if(storageSnapshotVmInfo != null) {
      joSnapshotInfo = new StorageSnapshotInfo()
          .setSnapshotMorId(storageSnapshotVmInfo.getVmSnapshotMorId())
          .setSnapshotName(storageSnapshotVmInfo.getVmSnapshotName())
          .setSnapshotDatastore(storageSnapshotInfo.getSnapshotHypervisorStorageName())
          .setOriginalDatastore(storageSnapshotInfo.getOriginalHypervisorStorageName())
          .setFirstRun(storageSnapshotVmInfo.isFirstRun());
      sourceVm = new JobObjectInfo(storageSnapshotVmInfo.getVmMorId(), storageSnapshotVmInfo.getVmName());
    } else {
      sourceVm = new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName());
    }

    // The source transporter is resolved against the source discovery item; its host info and VM
    // are used both for the plugin transporter info and for the volatile object listener.
    final ResolveTransporterVmResponse sourceTransporterVmResponse = vmwareTransporterVmResolver.resolveTransporterVm(sourceDi, sourceTransporter);
    final VmwareTransporterHostInfo sourceTransporterInfo = vmwarePluginDtoHelperService.toPluginType(sourceTransporter, sourceTransporterVmResponse.getHostInfo(), sourceTransporterVmResponse.getVirtualMachine());
    // With no target transporter, the plugin job gets a null target transporter.
    final TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(gr, targetTransporter) : null;
    // The target repository must exist; its compression setting feeds the network acceleration
    // choice below.
    final BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
    final PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);
    final Map<String, Boolean> vdiskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);
    final JobOptions jobOptions = job.getJobOptions();
    final VmBackupMappingInfo mappingInfo = new VmBackupMappingInfo(vdiskMapping);
    // VM templates always use LAN transport, whatever transporter mode the job options select.
    final JobConstants.TRANSPORT_MODE transporterMode = sourceItem.getVmTemplate() ? JobConstants.TRANSPORT_MODE.LAN : DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
    final boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
    final JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());
    final JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
    // App-aware processing needs a job mode other than NONE and the flag enabled on the job
    // object. Errors are ignored only in VSS_IGNORE_ERRORS mode, so that mode with the object flag
    // off gives false for both.
    final boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
    final boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
    // The converted start time is used both as the plugin job's start date and for its formatted
    // English timestamp.
    final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
    // The parameter is overwritten, so skipping unused blocks is enabled only for Windows VMs and
    // the narrowed value is used below and in the plugin job.
    skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();

    // A null consistency-check flag counts as disabled; the check also requires the narrowed
    // skipUnusedBlocks.
    final boolean checkSkipUnusedBlocks = skipUnusedBlocks && (jobObject.getDataConsistencyCheckEnabled() != null && jobObject.getDataConsistencyCheckEnabled());
    final Integer blockSize = dataCopyProcessingService.getBlockSize();
    // An empty encryption info is what the plugin job gets when the job does not use backup
    // encryption.
    BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
    // True only for a full backup in ACTIVE mode; synthetic fulls and incrementals reuse the
    // existing encryption info.
    boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;

    final CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

    final GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
    final BackupObject targetItem = targetInfo.getTarget();

    // An active full creates new encryption info from the job's password. Any other run reads the
    // info from the last savepoint of the existing backup object, and a synthetic full also
    // refreshes its KMS data. The result goes into the metadata request, and any failure is
    // reported and rethrown as a checked Exception.
    if (jobOptions.isUseBackupEncryption()) {
      try {
        validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        if (!isFullActive) {
          // The backup object at the job object's target vid must exist here, since this branch is
          // only taken when not running an active full.
          final BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
          final Savepoint sp = sourceBackupObject.getLastSavepoint();
          Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
          // The job object's own password id takes precedence, and the job options' id is used
          // only when it is null.
          if (encryptionPasswordId == null) {
            encryptionPasswordId = jobOptions.getEncryptionPasswordId();
          }
          backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);
          if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
            savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
          }
        } else {
          backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        }
        sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
      } catch (Throwable t) {
        alerter.error(t);
        throw new Exception(t);
      }
    }

    // A new random UUID is generated on each call, so a retried attempt gets a different plugin
    // job id. Templates always use PROPRIETARY differential tracking, the target object and last
    // savepoint uuid are null when no target exists, and the source metadata is null if collecting
    // it failed.
    pluginJob
      .setName(job.getName())
      .setUuid(UUID.randomUUID().toString())
      .setJobStartDate(jobStart)
      .setSourceTransporter(sourceTransporterInfo)
      .setTargetTransporter(targetTransporterInfo)
      .setDisksToProcess(disksToProcess)
      .setSourceHostInfo(sourceHostInfo)
      .setTargetBackupRepository(targetBackupRepository)
      .setSourceVm(sourceVm)
      .setSourceVmMetadata(createVmMetadata(sourceVmMetadataRequest))
      .setTemplate(sourceItem.getVmTemplate())
      .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
      .setVmMappingInfo(mappingInfo)
      .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
      .setUseAppAwareProcessing(useAppAware)
      .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
      .setNetworkAccelerationMode(networkAccelerationMode)
      .setEncryptData(useEncryption)
      .setSkipSwap(skipSwap)
      .setSkipUnusedBlocks(skipUnusedBlocks)
      .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
      .setProfilingEnabled(jobOptions.isProfilingEnabled())
      .setBlockSize(blockSize)
      .setTransporterMode(transporterMode)
      .setDiffTrackingMode(sourceItem.isVmTemplate() ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY : differentialTrackingMode)
      .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
      .setResetCbt(resetHypervisorBeforeRun)
      .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
      .setFullBackup(fullBackup)
      .setFullBackupMode(fullBackupMode)
      .setBandwidthLimit(bandwidthLimit)
      .setSkipVmwareToolOudatedCheck(isSkipVmwareToolOutdatedCheck())
      .setStorageSnapshotInfo(joSnapshotInfo)
      .setTimestampFormat(LocaleUtils.getTimestampFormat10())
      .setBackupEncryptionInfo(backupEncryptionInfo)
      .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());


    // The custom state comes from the same target lookup as the target backup object and custom
    // target uuid.
    pluginJob.setCustomState(targetInfo.getCustomState());

    // All listeners created below act under a system account.
    final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
    // The source VM name is passed for both name arguments.
    final JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
    final JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
    // The listener gets the source discovery item and the source transporter VM's discovery item;
    // the other two item slots are null.
    final VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, sourceTransporterVmResponse.getDiscoveryItem(), null, activity);
    final PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, null, InventoryTypeService.toVid(targetStorage));
    // Locks taken by the plugin are owned by the job and tagged with the backup-run reason.
    final PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
    // Savepoint metadata is reported for the job's hypervisor type with the BACKUP job type.
    final JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));

    // The stop listener comes from the shared plugin stop listener, so stopping the action reaches
    // the running plugin job.
    return new ExecuteJobRequest()
    .setJob(pluginJob)
    .setJobProgressListener(jpl)
    .setCustomStateListener(csl)
    .setJobVolatileObjectListener(vol)
    .setJobStopListener(getPluginStopListener())
    .setJobEventListener(jel)
    .setLockService(pluginLockService)
    .setJobSavepointMetadataListener(jobSavepointMetadataListener);
  }


  /**
   * Collects the VM metadata, serializes it to JSON with the shared Gson instance and encodes it
   * as UTF-8. Any failure is reported and yields null, so the backup proceeds without source
   * metadata instead of failing.
   */
  private byte[] createVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
    try {
      final VmMetadata vmMetadata = vmwareDiscoveryService.collectVmMetadata(vmMetadataRequest);
      final String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
      return metadataJson.getBytes(StandardCharsets.UTF_8);
    } catch (Throwable t) {
      alerter.error(t);
      return null;
    }
  }

  /**
   * Returns a fixed post-run weight, whatever the context.
   */
  @Override
  public int getPostRunWeight(JobObjectRunContext jobObjectRunContext)
  {
    return CommonConstants.VMWARE_BACKUP_DATA_COPY_OTHER_WEIGHT;
  }

  /**
   * Always DATA_TRANSFER, whatever job type is passed.
   */
  @Override
  public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType)
  {
    return LogicalStep.STEP.DATA_TRANSFER;
  }

}
