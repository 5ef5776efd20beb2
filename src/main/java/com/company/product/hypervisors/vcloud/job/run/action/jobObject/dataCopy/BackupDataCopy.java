/*
 * Runs the data copy step of a vCloud backup for one job object, either a single VM or a whole
 * vApp, by building a plugin job request and passing it to the inherited data copy call. run first
 * checks that the job type is supported and, for a vApp, that no child VM step in the same
 * execution failed. runInternal then builds the request through createDataCopyRequest and
 * preparePluginCall, and it may build and run the request a second time after savepoint corruption
 * or a disk mapping error. preparePluginCall gathers transporter, repository, encryption,
 * app-aware and metadata settings into a VmBackupJobImpl and attaches listeners for progress,
 * custom state, volatile objects, events, locks and savepoint metadata. After an ok or stopped
 * result the backup target is analyzed, and runCount feeds the disk count of later runs on the
 * same instance.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VappBackupNetworkInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupMappingInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vcloud.job.run.action.listener.VcloudJobPluginEventListener;
import com.company.product.hypervisors.vcloud.job.run.action.listener.VcloudJobVolatileObjectListener;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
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
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for every lookup of this bean, so the
 * runCount field belongs to that one instance and is not shared with other lookups.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyVcloud {

    /**
     * The bean is registered under this name through the Component annotation above, so it can be
     * looked up by name.
     */
    public static final String BEAN_NAME = "VcloudBackupDataCopy";

    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    
    @Autowired
    private SavepointService savepointService;

    /**
     * Only BACKUP jobs pass the assertSupportedJob check at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
    /**
     * Starts at 0 and is incremented in the finally block of every run call, whether the run
     * succeeded, failed or threw. Its value is passed to determineProcessedDiskCount, so a later
     * run on the same instance sees how many runs came before it.
     */
    private int runCount = 0;
    
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The steps are: validate the job, run the plugin copy, map the result, and analyze the
        // target on success or stop. Anything thrown along the way becomes a failed response.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // A non-backup job throws here, and the catch below turns that into a failed response
            // that cannot be retried.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // For a vApp source this throws when a child VM step in this execution did not
            // succeed, so the vApp copy never starts in that case.
            assertChildVmsAllCompleted(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Target analysis also runs for a stopped response, with the stopped flag passed
            // through, so partly written data is analyzed too. A failed response skips analysis
            // entirely.
            if (response.isOk() || response.isStopped()) {
                final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The execution is loaded only to pass the schedule name from its summary to the
                // target analysis.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService
                        .analyzeBackupObjectTarget(runDataCopyResponse, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped(), null,
                        jobObjectRunContext.getJobExecutionStep(), (BackupEncryptionJob) getLastPluginJob(), jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext), getTargetStorageVid(jobObjectRunContext));
            }
            // A differential tracking change is reported only on full success, not when the run
            // was stopped.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        }
        catch (Throwable t) {
            // Every Throwable, Errors included, is reported and turned into a failure that the
            // caller is told not to retry.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            // Counting in finally means failed and thrown runs also raise the count for the next
            // call.
            runCount++;
        }
    }
    
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.VCLOUD_BACKUP_DATA_COPY_WEIGHT;
    }

    /**
     * Makes at most two plugin calls. The second call happens only when the first did not end with
     * a differential error and one of the two detectors reports a problem it has handled.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
                                            JobObjectRunListener jobObjectRunListener) throws Exception {
        // The last failure reason matters here because a generic transporter error changes how
        // many disks the run asks to process.
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);

        // A differential error blocks any retry of this job object, and no second call is made.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The check short-circuits: when savepoint corruption is detected, the disk mapping
            // check is not evaluated. The request is rebuilt rather than reused so that
            // preparePluginCall reads the target, savepoint and disk mapping state again.
            if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // savepoint corruption or invalid disk mapping detected, prepare new request and repeat run
                request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                // The second response is returned as it is, even if it fails again; there is never
                // a third call.
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    /**
     * Reads the action state that earlier actions stored in the job and job object contexts,
     * derives the disk count and the differential settings, and then builds the plugin request
     * through preparePluginCall.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext, ExtendedCallResult.REASON lastPluginFailureReason, JobObjectRunListener jobObjectRunListener) throws Exception {
        final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
        // The transporter selection state must already be in the context, because its allocated
        // load and transporters are read below without a null check.
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
        final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
        final int disksToProcess;
        // A vApp source asks for no disk slots, so only a VM source derives a count from the
        // allocated transporter load.
        if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            disksToProcess = 0;
        }
        else {
            // The first argument is true only when the previous failure was a generic transporter
            // error. Together with the allocated load and runCount, it decides how many disks this
            // run will process.
            disksToProcess = dataCopyProcessingService
                    .determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                    detectionResponse.getAllocatedLoad(), Integer.valueOf(runCount)).intValue();
        }
        // The backup mode state is read without a null check in the closure below, so it must be
        // present. The bandwidth state is optional and yields a null limit when absent.
        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // When no differential mode state exists, the defaults are NONE tracking, the FAIL
        // fallback and no hypervisor reset before the run.
        JobConstants.DIFF_TRACKING_MODE differentialTrackingMode = differentialModeResponse != null
                ? differentialModeResponse.getDifferentialTrackingMode() : JobConstants.DIFF_TRACKING_MODE.NONE;
        JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction = differentialModeResponse != null
                ? differentialModeResponse.getDifferentialTrackingFallbackAction() : JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL;
        boolean resetHypervisorBeforeRun = differentialModeResponse != null && differentialModeResponse.isResetHypervisorBeforeRun();

        // The plugin job is built inside the closure given to gr.readAndReturn, and its result is
        // returned as the request. The closure only captures locals that are final or effectively
        // final, which is why they are computed first.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn (
            new ExecuteAndReturnClosure() {
                @Override
                public<T> T execute() throws Exception {
                    // The unchecked cast to T matches the ExecuteJobRequest expected by the
                    // caller.
                    return (T) preparePluginCall (
                            sourceObject, jobExecution, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess,
                            jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(), differentialTrackingMode,
                            differentialTrackingFallbackAction, resetHypervisorBeforeRun, jobObjectRunListener,
                            backupModeResponse.isFullBackup(), backupModeResponse.getFullBackupMode(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                            jobObjectRunContext);
                }
            }
        );

        // The plugin job service is the one the plugin holder returns for the source hypervisor
        // type, so the copy runs through that plugin.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = this.getLastPluginJob();
        if (pluginJob != null) {
            // The source object is reattached before its target vid is read and the backup object
            // is looked up.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((VmBackupJobImpl)pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        // The parent close runs whether or not a plugin job existed, and it receives the
        // reattached source object when there was one.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the complete plugin backup job for a VM or a vApp source. It resolves host and
     * transporter info, the target repository, encryption, app-aware and network settings, and
     * serialized source metadata, then wraps the job with its listeners and lock service in an
     * ExecuteJobRequest.
     */
    private ExecuteJobRequest preparePluginCall(final SourceObject sourceObject,
                                                final JobExecution jobExecution,
                                                final TransporterHost sourceTransporter,
                                                final TransporterHost targetTransporter,
                                                final DateTime startTime,
                                                final int disksToProcess,
                                                final boolean skipSwap,
                                                final boolean skipUnusedBlocks,
                                                final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                                final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                                final boolean resetHypervisorBeforeRun,
                                                final JobObjectRunListener jobObjectRunListener,
                                                final boolean fullBackup,
                                                final JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                final @N Long bandwidthLimit,
                                                JobObjectRunContext jobObjectRunContext
                                                ) throws Exception {
        SourceObject sourceObjectRegistered = gr.reattach(sourceObject);
        Job job = sourceObjectRegistered.getJob();
        JobExecution registeredJobExecution = gr.reattach(jobExecution);
        VmBackupJobImpl pluginJob = new VmBackupJobImpl();
        final SourceItem sourceItem = InventoryUtils.getExisting(gr, sourceObjectRegistered.getSourceVid());
        VcloudDiscoveryItem sourceDi;
        VcloudHypervisorHostInfo sourceHostInfo;
        // Stays 0 for a VM source; only a vApp source sets the hardware version, taken from its
        // VDC.
        Long vAppHwVersion = 0L;
        String sourceIdentifier;
        // True only for a Windows VM when skip unused blocks was requested; a vApp source always
        // leaves it false.
        boolean skipUnusedDisksCheckBoolean = false;
        boolean sourceIsChild = false;
        // Both maps start empty, so a VM sends an empty network map and a vApp sends an empty disk
        // mapping.
        Map<String, Boolean> vdiskMapping = new HashMap<>();
        Map<String, String> networkInfoMap = new HashMap<>();

        if (sourceItem instanceof VirtualMachine) {
            VirtualMachine vm = (VirtualMachine) sourceItem;
            sourceDi = vm.getDiscoveryItem();
            sourceHostInfo = vcloudPluginDtoHelperService.toPluginType(vm.getVirtualCenter());
            vdiskMapping = dataCopyProcessingService.createDiskMapping(sourceObjectRegistered, (VirtualMachine) sourceItem);
            skipUnusedDisksCheckBoolean = vm.isWindowsPlatform() && skipUnusedBlocks;
            sourceIdentifier = vm.getMorId();
            // A ChildJobObject means the VM was selected through a vApp, and createMetadataForVm
            // then records the parent vApp UUID for it.
            if (sourceObjectRegistered instanceof ChildJobObject) {
                sourceIsChild = true;
            }
        } else if (sourceItem instanceof Vapp) {
            Vapp vapp = (Vapp) sourceItem;
            sourceDi = vapp.getDiscoveryItem();
            sourceHostInfo = vcloudPluginDtoHelperService.toPluginType(sourceDi);
            // A vApp is identified by its inventory vid, while a VM is identified by its mor id.
            sourceIdentifier = InventoryTypeService.toVid(sourceItem);
            networkInfoMap = createVappNetworkInfo((Vapp) sourceItem);
            vAppHwVersion = ((Vapp)sourceItem).getVdc().getHwVersion();
        }
        else {
            // Any other source item type ends the call before transporters or repositories are
            // resolved.
            throw new FeatureNotSupportedException("unsupported source type: " + sourceItem);
        }
        ResolveTransporterVmResponse sourceTransporterVmResponse = vcloudTransporterVmResolver.resolveTransporterVm(sourceTransporter);
        VcloudTransporterHostInfo sourceTransporterInfo = VcloudPluginDtoHelperService.toPluginType(sourceTransporter,
                sourceTransporterVmResponse.getHostInfo(), sourceTransporterVmResponse.getVirtualMachine());

        // The target transporter is optional, and the plugin receives null info when there is
        // none.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(targetTransporter) : null;

        BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);

        JobOptions jobOptions = job.getJobOptions();
        VmBackupMappingInfo mappingInfo = new VmBackupMappingInfo(vdiskMapping);
        VappBackupNetworkInfo networkInfo = new VappBackupNetworkInfo(networkInfoMap);
        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // The repository compression flag is passed in, so compression on the target can affect
        // the chosen acceleration mode.
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
                targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());


        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs both a job mode other than NONE and the flag enabled on the
        // source object. For example, VSS_IGNORE_ERRORS with the flag enabled gives useAppAware
        // true and ignore-errors true, while the same mode with the flag disabled gives false for
        // both.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && sourceObjectRegistered.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

        // The start time is converted to the job's timezone and then used for the metadata
        // request, the job start date and its formatted form.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(registeredJobExecution, jobStart, sourceItem);

        // When encryption is off, the plugin receives this default, unfilled info object.
        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        
        // Only a full backup in ACTIVE mode creates new encryption info. Incremental and synthetic
        // full runs take it from the last savepoint.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        
        if (jobOptions.isUseBackupEncryption()){
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                if (!isFullActive) {
                    // A non-active run needs an existing target backup object, and its last
                    // savepoint supplies the current encryption settings.
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, sourceObjectRegistered.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    
                    Long encryptionPasswordId = sourceObjectRegistered.getEncryptionPasswordId();
                    // A password id set on the source object takes priority; the job-level id is
                    // used only when the source object has none.
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }
                    
                    backupEncryptionInfo = savepointEncryptionOptionsService
                            .getSavepointEncryptionInfo(sp, encryptionPasswordId);
                    
                    // A synthetic full run also refreshes the KMS details in the info taken from
                    // the last savepoint.
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    // An active full run builds new info from the job-level password id and does
                    // not look at the source object's own id.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }
                
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }
        }
        // This is null when building or serializing the metadata failed, because
        // createSourceMetadata reports the error and returns null.
        byte[] sourceMetadata = createSourceMetadata(sourceVmMetadataRequest, sourceObjectRegistered, sourceIsChild);

        // resolve target object for backup
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, sourceObjectRegistered);
        BackupObject targetItem = targetInfo.getTarget();
        // When no target backup object exists yet, the plugin gets a null target and a null last
        // savepoint UUID.
        JobObjectInfo targetBackupObject = targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null;
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        // A new random UUID is generated for every call, so a repeated request in runInternal
        // carries a different job UUID.
        pluginJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceHostInfo(sourceHostInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceVm(new JobObjectInfo(sourceIdentifier, sourceItem.getName()))
                .setSourceVmMetadata(sourceMetadata)
                .setHwVersion(vAppHwVersion)
                .setTargetBackupObject(targetBackupObject)
                .setVmMappingInfo(mappingInfo)
                .setVappBackupNetworkInfo(networkInfo)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedDisksCheckBoolean)
                .setTransporterMode(transporterMode)
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setBlockSize(blockSize)
                .setBandwidthLimit(bandwidthLimit)
                .setSkipVmwareToolOudatedCheck(isSkipVmwareToolOutdatedCheck())
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());
        // The custom state from the target lookup is set as a separate call after the builder
        // chain.
        pluginJob.setCustomState(targetInfo.getCustomState());


        // All of the listeners below act under the same system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The source name is passed for both name arguments of the progress listener.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObjectRegistered, accountInfo);
        
        VcloudJobVolatileObjectListener vol = new VcloudJobVolatileObjectListener(
                volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, sourceTransporterVmResponse.getDiscoveryItem(), null, activity);
        
        PluginEventListener jel = new VcloudJobPluginEventListener((EventConstants.SOURCE.JOB_EXECUTION), activity,
            integrationLocatorService, alerter, accountInfo, job, registeredJobExecution, sourceObjectRegistered, sourceTransporter,
            targetTransporter, null, null, InventoryTypeService.toVid(targetStorage));

        // Locks requested by the plugin are owned by the job and tagged with the backup job run
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);

        // The savepoint metadata listener uses the job's hypervisor type and the BACKUP job type
        // constant.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter,
            integrationLocatorService, jobObjectRunContext.getJob().getHvType(),
                CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));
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
     * Maps each vApp network name to the UUID of its parent network. Networks without a parent are
     * skipped, and a repeated name keeps the last UUID. For example, networks A with parent P1, B
     * without a parent, and A with parent P2 give {A: P2}.
     */
    private Map<String,String> createVappNetworkInfo(Vapp vApp) {
    	Map<String, String> networkInfo = new HashMap<>();
        // The vApp is reattached through gr before its network collection is read.
        vApp = gr.reattach(vApp);
    	if ((vApp.getVappNetworks() != null) && (vApp.getVappNetworks().size() > 0)) {
    		for (VappNetwork network : vApp.getVappNetworks()) {
    			if (network.getParentNetwork() != null) {
    				networkInfo.put(network.getName(), network.getParentNetwork().getUuid());
    			}
    		}
    	}
    	
    	return networkInfo;
    }

    /**
     * Chooses VM or vApp metadata by the type of the request's source object and serializes it as
     * UTF-8 JSON. Any failure, including an unsupported type, is reported and returns null instead
     * of throwing.
     */
    private byte[] createSourceMetadata(CreateSavepointMetadataRequest sourceVmMetadataRequest,
                                        SourceObject sourceObject, boolean isChild) {
        try {
            final SourceItem sourceItem = (SourceItem) sourceVmMetadataRequest.getSourceObject();

            Object metadata;
            if (sourceItem instanceof VirtualMachine) {
            	metadata = createMetadataForVm(sourceVmMetadataRequest, isChild);
            }
            else if (sourceItem instanceof Vapp) {
                metadata = createMetadataForVapp(sourceVmMetadataRequest, sourceObject);
            }
            else {
                throw new FeatureNotSupportedException("unsupported source type: " + sourceItem);
            }
            // The shared Gson instance turns the metadata object into a JSON string, which is then
            // encoded to bytes.
            return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Adds to the collected vApp metadata the UUIDs of the child backup objects and of their
     * latest savepoints. Each list is kept free of duplicates in order of first appearance and is
     * set only when non-empty. Children without a backup object are skipped.
     */
    private VappMetadata createMetadataForVapp(CreateSavepointMetadataRequest vmMetadataRequest,
                                               SourceObject sourceObject) throws VappServiceException, SavepointServiceException {
        final VappMetadata metadata = vcloudDiscoveryService.collectVappMetadata(vmMetadataRequest);
        List<? extends SourceObject> children = jobService.getChildrenFromParentSourceObject(sourceObject);

        if (children.size() > 0) {
            List<String> childBackupObjectUuids = new ArrayList<>();
            List<String> childSavepointUuids = new ArrayList<>();
            for (SourceObject child : children) {
                BackupObject childBackupObject = InventoryUtils.get(gr, child.getTargetVid());

                if (childBackupObject != null) {
                    if (!childBackupObjectUuids.contains(childBackupObject.getUuid())) {
                        childBackupObjectUuids.add(childBackupObject.getUuid());
                    }
                    // Every child backup object that was found is assumed to have a latest
                    // savepoint, because its UUID is read without a null check.
                    Savepoint latestSavepoint = savepointService.getLatestSavepoint(InventoryTypeService.toVid(childBackupObject));
                    if (!childSavepointUuids.contains(latestSavepoint.getUuid())) {
                        childSavepointUuids.add(latestSavepoint.getUuid());
                    }
                }
            }
            if (childBackupObjectUuids.size() > 0) {
                metadata.setChildBackupObjectUuids(childBackupObjectUuids);
            }
            if (childSavepointUuids.size() > 0) {
                metadata.setChildSavepointUuids(childSavepointUuids);
            }
        }
        return metadata;
    }

    /**
     * Only a child VM gets a parent vApp UUID; a standalone VM passes null to the metadata
     * collector.
     */
    private VmMetadata createMetadataForVm(CreateSavepointMetadataRequest vmMetadataRequest, boolean isChild)
            throws VirtualMachineServiceException {
        String parentVappUuid = null;

        VirtualMachine sourceItem = (VirtualMachine) vmMetadataRequest.getSourceObject();
        if (isChild) {
        	// The VM is reattached before its vApp is read, and this happens only for children.
        	sourceItem = gr.reattach(sourceItem);
        	parentVappUuid = sourceItem.getVapp().getUuid();
        }
        return vcloudDiscoveryService.collectVmMetadata(vmMetadataRequest, parentVappUuid);
    }

    /**
     * For a vApp source object, checks that all child VMs have been processed successfully in this job execution.
     * If at least one has not, exception is thrown.
     */
    private void assertChildVmsAllCompleted(JobObjectRunContext jobObjectRunContext) throws JobExecutionStepServiceException, JobRunnerException {
        SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
        // Any source object that is not a vApp returns immediately without loading execution
        // steps.
        if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            List<? extends SourceObject> childSoList = jobService.getChildrenFromParentSourceObject(sourceObject);
            List<String> childSourceVids = new ArrayList<>();
            for (SourceObject childSo : childSoList) {
                childSourceVids.add(childSo.getSourceVid());
            }

            final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);
            // Steps belonging to other source objects are ignored. A child VM that has no step in
            // this execution does not cause a failure; only a step that exists and has not
            // succeeded does.
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                if (childSourceVids.contains(jobExecutionStep.getSourceVid())) {
                    if (!jobExecutionStep.isSucceeded()) {
                        // The message is localized and includes the vApp target name. The
                        // exception reaches run's catch and becomes a non-retryable failure.
                        throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.backup.vapp.no.child.vms", sourceObject.getTargetName()));
                    }
                }
            }
        }
    }
    
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.VCLOUD_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }
}
