/*
 * Runs the data-copy step of a physical-machine backup job by turning the job, transporter,
 * repository, encryption and disk state held in the run context into a plugin ExecuteJobRequest,
 * sending it with runDataCopyCall, and handing an ok or stopped result to
 * analyzeBackupObjectTarget. run is the entry point and delegates to runInternal, which builds the
 * request with createDataCopyRequest and may build and send it one more time.
 * createDataCopyRequest gathers the action states left by earlier steps and passes them to
 * preparePluginCall, which assembles the PhysicalBackupJob and its listeners with help from
 * toPhysicalPluginType and createPhysicalMetadata. The per-instance runCount rises after every run
 * and feeds the disk count of the next request. closeLastPluginCall puts the current target backup
 * object on the last plugin job before the superclass closes the call.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobVolatileObjectListener;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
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
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance, so runCount and any other
 * instance state belong to one instance and are not shared between lookups.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyPhysical {
    public static final String BEAN_NAME = "PhysicalBackupDataCopy";

    /**
     * When an agent is present, preparePluginCall casts this field to QuiescingServiceImpl, so the
     * injected bean must be that implementation or the cast throws.
     */
    @Autowired
    private QuiescingService quiescingService;
    /**
     * Read only for the LVM snapshot allocation size that preparePluginCall puts on the plugin
     * job.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Supplies the credential of the source discovery item, which toPhysicalPluginType uses to log
     * in to the source transporter.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    /**
     * Supplies the host info that preparePluginCall puts on the plugin job for the source machine.
     */
    @Autowired
    private PhysicalMachineService physicalMachineService;

    /**
     * Only BACKUP jobs are accepted; run checks the job against this set before doing any work.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
    /**
     * Starts at zero and is raised in the finally block of run after every call, whether it
     * succeeded, stopped or threw; createDataCopyRequest passes it to determineProcessedDiskCount,
     * so the second run of this instance sees 1.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Any exception from here on, including one from this type check, ends in the catch
            // below and becomes a failed, retryable response.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, jobObjectRunListener);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Stopped runs are analyzed as well as successful ones, with response.isStopped()
            // telling the analysis which case it is; failed runs skip this block entirely.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The job execution is loaded by the parent context's execution id only to read
                // the schedule name from its summary for the analysis call.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

                dataCopyProcessingService.analyzeBackupObjectTarget(
                        runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(),
                        response.isStopped(),
                        null,
                        jobObjectRunContext.getJobExecutionStep(),
                        (PhysicalBackupJob) getLastPluginJob(),
                        jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext),
                        getTargetStorageVid(jobObjectRunContext));
            }

            // The diff-tracking change is reported only for a fully ok response, not for a stopped
            // one.
            if (response.isOk()) {
                jobObjectRunListener.reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Counting in finally means a retry after a failure already sees the higher count.
            runCount++;
        }
    }

    /**
     * The weight of the data-copy phase is a fixed constant and does not depend on the context.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PHYSICAL_BACKUP_DATA_COPY_WEIGHT;
    }

    /**
     * The post-run weight is likewise a fixed constant.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PHYSICAL_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Sends the data copy at most twice: one call, then one more only when savepoint corruption is
     * detected or the invalid disk-mapping error is found in the first response, and the second
     * response is returned without checking it again.
     */
    private RunDataCopyResponse runInternal(
            JobObjectRunContext jobObjectRunContext,
            JobObjectRunListener jobObjectRunListener) throws Exception {

        // The failure reason of the previous attempt decides, through createDataCopyRequest,
        // whether the disk count is computed for a generic transporter error.
        RunDataCopyRequest request = createDataCopyRequest(
                jobObjectRunContext,
                getLastFailureReason(jobObjectRunContext),
                jobObjectRunListener);

        RunDataCopyResponse response = runDataCopyCall(request);

        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The || short-circuits, so the disk-mapping check runs only when corruption detection
        // returned false.
        if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity) ||
                detectInvalidDiskMappingError(jobObjectRunContext.getJob(), srcInfo, response)) {
            // The request is rebuilt instead of reused, so preparePluginCall reads the inventory
            // again and the plugin job gets a new random UUID.
            request = createDataCopyRequest(jobObjectRunContext,
                    getLastFailureReason(jobObjectRunContext),
                    jobObjectRunListener);
            response = runDataCopyCall(request);
        }

        return response;
    }

    /**
     * Requires that earlier actions stored a HypervisorPluginHolder on the parent context and a
     * SelectAndLockTransportersResponse and SelectBackupModeResponse on this context, as these are
     * used without null checks; the BandwidthAllocationState may be missing.
     */
    private RunDataCopyRequest createDataCopyRequest(
            JobObjectRunContext jobObjectRunContext,
            ExtendedCallResult.REASON lastPluginFailureReason,
            JobObjectRunListener jobObjectRunListener) throws Exception {

        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse =
                jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final JobExecution jobExecution = gr.get(JobExecution.class,
                jobObjectRunContext.getParentContext().getJobExecutionId());

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin job service is chosen by the hypervisor type of the source info and travels
        // in the request next to the plugin request.
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The job start time from the parent run statistics is later turned into the job's
        // timezone in preparePluginCall.
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        // The first argument is true only when the last failure was GENERIC_TRANSPORTER_ERROR;
        // together with the allocated transporter load and runCount it gives the number of disks
        // this attempt processes.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);

        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        // These final copies are the values captured by the anonymous closure below.
        final JobObjectRunListener finalJobObjectRunListener = jobObjectRunListener;
        final JobObjectRunContext finalJobObjectRunContext = jobObjectRunContext;
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        // preparePluginCall runs inside the closure given to readAndReturn, and its result comes
        // back through the generic T, hence the unchecked cast.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(
                        jobObject,
                        jobExecution,
                        detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(),
                        executionStartTime,
                        disksToProcess,
                        finalJobObjectRunListener,
                        finalJobObjectRunContext,
                        backupModeResponse.isFullBackup(),
                        backupModeResponse.getFullBackupMode(),
                        bandwidthAllocationState == null ? null :
                                bandwidthAllocationState.getBandwidthLimit());
            }
        });

        // The returned request bundles the source info, the prepared plugin request, the plugin
        // job service and the context for runDataCopyCall.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);

        return runDataCopyRequest;
    }

    /**
     * Only when a plugin job was issued and the source object's target vid resolves to a backup
     * object is that object set as the job's target; this also covers the case where
     * preparePluginCall set no target because none existed then.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // The cast requires the last plugin job to be a PhysicalBackupJob, which
                // preparePluginCall always creates.
                if (bo != null) {
                    ((PhysicalBackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(),
                            bo.getName()));
                }
            }
        }
        // The superclass is called in every case, even when no plugin job was issued.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the whole plugin request: resolves the source machine, transporters, proxies and
     * repository, derives disk and volume mappings, the app-aware, acceleration, diff-tracking and
     * encryption settings, serializes source metadata, and wires the progress, state, event, lock,
     * stop and savepoint listeners.
     */
    private ExecuteJobRequest preparePluginCall(
            JobObject jobObject,
            JobExecution jobExecution,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter,
            DateTime startTime,
            int disksToProcess,
            JobObjectRunListener jobObjectRunListener,
            JobObjectRunContext jobObjectRunContext,
            boolean fullBackup,
            JobConstants.FULL_BACKUP_MODE fullBackupMode,
            @N Long bandwidthLimit) throws Exception {

        jobObject = gr.reattach(jobObject);
        final Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        PhysicalBackupJob pluginJob = new PhysicalBackupJob();
        // The source vid must point to an existing PhysicalMachine, or the cast fails.
        final PhysicalMachine sourceItem = (PhysicalMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        final PhysicalDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        // The source discovery item may have no proxy transporter; then the source proxy info
        // below is null.
        TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, sourceDi);
        // The source transporter is used without a null check, so it must be set; the target
        // transporter below is optional.
        PhysicalTransporterHostInfo info = toPhysicalPluginType(sourceTransporter, sourceDi);
        TransporterHostInfo targetTransporterInfo =
                targetTransporter != null
                        ? PluginDtoHelperService.toPluginType(gr, targetTransporter)
                        : null;
        TransporterHostInfo sourceProxyTransporterInfo = proxyTransporter != null ?
                PluginDtoHelperService.toPluginType(proxyTransporter) : null;

        TransporterHostProxyInfo transporterHostProxyInfo = PhysicalUtils
                .toTransporterHostProxyInfo(proxyTransporter);

        //Proxy transporter of the target site
        TransporterHost targetProxyTransporter = targetTransporter != null
                ? targetTransporter.getProxyTransporterFromDeploymentInfo(gr)
                : null;
        TransporterHostInfo targetProxyTransporterInfo =
                targetProxyTransporter != null
                        ? PluginDtoHelperService.toPluginType(targetProxyTransporter)
                        : null;

        // The target storage must exist and be a BackupRepository; its plugin form is also needed
        // for the compression flag used below.
        final BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr,
                targetStorage,
                false);

        // The disk mapping is built first because the volume mapping is derived from it.
        Map<String, Boolean> diskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);
        Map<String, VolumeMappingInfo> volumeMapping = dataCopyProcessingService.createVolumeMapping(jobObject, sourceItem, diskMapping);

        JobOptions jobOptions = job.getJobOptions();
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);

        // Network acceleration also depends on whether the target repository has compression on,
        // so the repository is converted before this call.
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(
                sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());

        JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());

        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing is on only when the job mode is not NONE and the job object enables
        // it; errors are ignored only when, in addition, the mode is VSS_IGNORE_ERRORS. With
        // VSS_IGNORE_ERRORS and the object flag off, both values are false.
        boolean useAppAware = (!JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) &&
                jobObject.getAppAwareEnabled());
        boolean appAwareIgnoreErrors = (useAppAware &&
                JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode));
        // The credential is null when the job object has no credential vid.
        Credential credential = jobObject.getCredentialVid() == null ? null :
                InventoryUtils.get(gr, jobObject.getCredentialVid());
        // The start time is moved into the job's own timezone and used for the plugin start date,
        // its formatted form and the metadata request.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // The value 1024 is the fallback passed when the setting has no value.
        Integer lvmSnapshotAllocationSize = settingsService.getIntegerValue("system.job.run.physical.lvm.snapshot.allocation.size", 1024);
        Integer blockSize = dataCopyProcessingService.getBlockSize();

        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();

        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // True only for a full backup in ACTIVE mode; synthetic fulls and incrementals reuse the
        // existing encryption info below.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        // Without backup encryption the empty BackupEncryptionInfo created above goes to the
        // plugin; with it, a failure at any point is sent to the alerter and rethrown wrapped,
        // which ends in run's catch as a retryable failure.
        if (jobOptions.isUseBackupEncryption()) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                if (!isFullActive) {
                    // Reusing encryption requires the job object's target vid to resolve to an
                    // existing backup object whose last savepoint carries the current encryption
                    // info.
                    BackupObject sourceBackupObject = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    // The job object's own password id wins; the job-level id is only the fallback
                    // when it is null.
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }
                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);
                    // A synthetic full also gets its KMS info updated on top of the reused
                    // encryption info.
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    // An active full creates new encryption info from the job-level password id
                    // only, without looking at the job object's id.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }
                // Setting this before createPhysicalMetadata runs in the builder below makes the
                // encryption info part of the serialized source metadata.
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }
        }

        // Every call gives the plugin job a new random UUID; with no target backup object both the
        // target and the last savepoint UUID are null.
        pluginJob
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter((TransporterHostInfo) info)
                .setTargetTransporter(targetTransporterInfo)
                .setProxyTransporter(sourceProxyTransporterInfo)
                .setTargetProxyTransporter(targetProxyTransporterInfo)
                .setTransporterHostProxyInfo(transporterHostProxyInfo)
                .setDisksToProcess(disksToProcess)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourcePm(new JobObjectInfo(sourceItem.getUuid(),
                        sourceItem.getName()))
                .setSourcePmMetadata(createPhysicalMetadata(sourceVmMetadataRequest))
                .setDiskMapping(diskMapping)
                .setVolumeMapping(volumeMapping)
                .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(),
                        targetItem.getName()) : null)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setDiffTrackingMode(diffTrackingMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setCredential(PluginDtoHelperService.toPluginType(credential,
                        sourceItem.getIpAddresses()))
                .setBandwidthLimit(bandwidthLimit)
                .setSnapshotSize(lvmSnapshotAllocationSize)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setHostInfoResponse(physicalMachineService.getHostInfo(sourceItem))
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());
        // The custom state from the target info is set apart from the builder chain.
        pluginJob.setCustomState(targetInfo.getCustomState());
        // One system account is shared by every listener and the lock service created below.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        // The volatile object listener is given the source discovery item and the job, with no
        // value for its seventh argument.
        PhysicalJobVolatileObjectListener vol = new PhysicalJobVolatileObjectListener(volatileObjectService, gr,
                runAsService, accountInfo, job, sourceDi, null, activity);
        PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
                activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject,
                sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(targetStorage));
        // Locks taken through this service are owned by the job and tagged with the backup-run
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);

        // Quiescing is used only when an AgentHolder is on the context; then the shared service
        // gets the stop listener and is initialized with this context before being passed in,
        // otherwise the request carries null.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }
        // The savepoint metadata listener is typed by the job's hypervisor type and the BACKUP job
        // type.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter,
                integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));
        // The same plugin stop listener is given to the request here and, when an agent is
        // present, to the quiescing service above.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setQuiescingService(agentInstalled ? quiescingService : null)
                .setLockService(pluginLockService)
                .setJobSavepointMetadataListener(jobSavepointMetadataListener);
    }
    /**
     * Both branches fill the same fields except the login: a password credential passes its
     * password, a private-key credential passes the key as a char array followed by its key
     * password; the credential must not be null.
     */
    private PhysicalTransporterHostInfo toPhysicalPluginType(TransporterHost transporterHost, PhysicalDiscoveryItem discoveryItem) throws Exception {
        PhysicalTransporterHostInfo physicalTransporterHostInfo;
        Credential credential = physicalDiscoveryItemService.getCredentials(discoveryItem);
        if (!credential.isPrivateKey()) {
            physicalTransporterHostInfo = new PhysicalTransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    discoveryItem.getSshPort(),
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort());
        } else {
            physicalTransporterHostInfo = new PhysicalTransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPrivateKey().toCharArray(),
                    credential.getKeyPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    discoveryItem.getSshPort(),
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort());
        }
        // A proxy found in the transporter's deployment info is attached to the result; otherwise
        // the result has no proxy info.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null) {
            physicalTransporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }

        return physicalTransporterHostInfo;
    }

    /**
     * Serializes the source machine's disk layout, CPU cores per socket and the request's job and
     * retention fields as UTF-8 JSON; any failure is reported to the alerter and null is returned,
     * so the plugin job then gets null metadata.
     */
    private byte[] createPhysicalMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            PhysicalMetadata metadata = new PhysicalMetadata();

            PhysicalMachine physicalMachine = (PhysicalMachine) vmMetadataRequest.getSourceObject();
            gr.read(() -> {
                PhysicalMachine localPhysicalMachine = gr.reattach(physicalMachine);
                // A machine with no disks leaves the disk metadata list unset rather than empty.
                if (!localPhysicalMachine.getDisks().isEmpty()) {
                    List<PhysicalMetadata.DiskMetadata> diskMetadataList = new ArrayList<>();
                    for (Disk disk : localPhysicalMachine.getDisks()) {
                        PhysicalMetadata.DiskMetadata diskMetadata =
                                new PhysicalMetadata.DiskMetadata().setName(disk.getDiskIdentifier())
                                        .setControllerType(disk.getControllerType().name());
                        // If one of its volumes is identified as a boot volume
                        // then we set the disk as a boot disk.
                        for (Volume volume : disk.getVolumes()) {
                            // For a disk whose volumes are data then boot, the loop sets isBoot on
                            // the second volume and stops; a disk with no boot volume leaves
                            // isBoot unset.
                            if (volume.isBoot()) {
                                diskMetadata.setIsBoot(true);
                                break;
                            }
                        }
                        diskMetadataList.add(diskMetadata);
                    }
                    metadata.setDiskMetadataList(diskMetadataList);
                }

                // we use the core count of the first CPU as core count per socket.
                metadata.setCoreCountPerSocket(localPhysicalMachine.getCpus().get(0).getCoreCount());
            });

            metadata.setJobName(vmMetadataRequest.getJobName())
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                            vmMetadataRequest.getProtectedPolicy()))
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());


            // The shared Gson instance is used so these bytes are JSON of every field set on the
            // metadata above.
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // The finishing step is DATA_TRANSFER whatever job type is passed.
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
