/*
 * Runs the data-copy step of a Hyper-V backup for one job object. run checks the job type, then
 * runInternal builds a plugin backup request from the action states that earlier steps stored on
 * the run context (transporter selection, differential mode, backup mode, bandwidth) and sends it
 * through runDataCopyCall. It retries the call once when savepoint corruption or an invalid disk
 * mapping is detected, but not after a differential tracking error. preparePluginCall resolves
 * inventory entities inside a read closure and assembles the VmBackupJobImpl with its listeners,
 * lock service and optional quiescing service. On success or stop, the result is passed to the
 * data copy processing service for target analysis, and runCount feeds the disk count of later
 * attempts.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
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
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup of the bean from the container
 * gets a new instance, and runCount and the last plugin job belong to that instance only.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BackupDataCopy
        extends AbstractDataCopyHyperv {

    /**
     * Bean name used by the Component annotation above, so the bean can be looked up by this
     * string.
     */
    public static final String BEAN_NAME = "HypervBackupDataCopy";
    /**
     * Only BACKUP jobs pass assertSupportedJob in run; any other type throws and becomes a failed,
     * retryable response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Number of run calls already finished on this instance, counted whether they succeeded or
     * threw; passed to determineProcessedDiskCount so later attempts can size the disk batch
     * differently.
     */
    private int runCount = 0;

    /**
     * Never throws: any Throwable, including an unsupported job type or a failure while building
     * the request, is logged and turned into a failed response marked as retryable.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Checked before any plugin work, so an unsupported job type never reaches the plugin
            // call.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Target analysis runs for stopped runs as well as successful ones, with the stopped
            // flag passed on, so the backup object written by an interrupted copy is still
            // processed.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The JobExecution is loaded by the parent context's execution id only to supply
                // the schedule name to the analysis.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(),
                        response.isStopped(), null, jobObjectRunContext.getJobExecutionStep(),
                        (VmBackupJob) getLastPluginJob(), jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext),
                        getTargetStorageVid(jobObjectRunContext)
                );
            }
            // Only a fully successful run reports that differential tracking changes were applied;
            // a stopped run does not.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Incremented in finally, so a failed attempt also raises the count seen by the next
            // attempt's disk count calculation.
            runCount++;
        }
    }

    /**
     * Fixed weight for the main run, independent of the context.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.HYPERV_BACKUP_DATA_COPY_WEIGHT;
    }

    /**
     * Makes at most two plugin calls: one, plus a single retry when a detector reports a
     * recoverable problem. The second response is returned as is, even if it fails again.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener)
            throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext,
                getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);

        // A differential tracking error is not retried here; prohibitRetryOnDifferentialError is
        // called with the context and response instead.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The conditions short-circuit: when detectBackup reports savepoint corruption, the
            // invalid disk mapping check is not run. Either one being true triggers the retry.
            if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(
                            srcInfo, response, getStopListener())) {
                // The request is rebuilt rather than reused, so the retry reads the last failure
                // reason again and gets a fresh plugin job with a new UUID.
                request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext),
                        jobObjectRunListener);
                response = runDataCopyCall(request);
            }
        }

        return response;
    }

    /**
     * Collects the action states written by earlier steps and wraps the plugin request together
     * with the job service and context. The transporter, differential and backup mode states are
     * dereferenced without null checks, so those steps must have run first.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
            ExtendedCallResult.REASON lastPluginFailureReason, JobObjectRunListener jobObjectRunListener) throws Exception {
        JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        // The plugin holder is job-level state on the parent context, whereas the transporter,
        // differential and bandwidth states are per job object.
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse =
                jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse =
                jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin job service is chosen by the hypervisor type of the source.
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        DateTime executionStartTime =
                jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        // Example: if the last plugin failure was GENERIC_TRANSPORTER_ERROR, the flag is true and
        // the disk count is derived from that, the transporter's allocated load and runCount; for
        // any other reason, or none, the flag is false.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR.equals(lastPluginFailureReason),
                detectionResponse.getAllocatedLoad(), runCount);

        SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        // Bandwidth state may be absent; in that case a null bandwidth limit is passed into the
        // plugin job.
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // preparePluginCall reattaches entities and reads inventory, so it runs inside the read
        // closure; its ExecuteJobRequest result is returned through the closure's generic type by
        // an unchecked cast.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess,
                        jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(),
                        differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(), jobObjectRunListener,
                        jobObjectRunContext, backupModeResponse.isFullBackup(), backupModeResponse.getFullBackupMode(),
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit()
                );
            }
        });

        // The request carries the source info, the prepared plugin request, the job service that
        // will execute it and the run context.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);

        return runDataCopyRequest;
    }

    /**
     * Before closing, copies onto the last plugin job the backup object that the source object
     * points to at close time. When the request was built with no target, that field was set to
     * null.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // Reattached so the current target id is read rather than a possibly stale detached
            // value.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // If the target id is set but no backup object is found, the plugin job keeps
                // whatever target it had.
                if (bo != null) {
                    ((VmBackupJobImpl) pluginJob).setTargetBackupObject(
                            new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        // The superclass close runs in every case, including when there is no plugin job.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the plugin job description and its listener set from inventory entities. Entities
     * passed in are reattached first, because this runs inside the read closure opened by
     * createDataCopyRequest.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
            final TransporterHost sourceTransporter, final TransporterHost targetTransporter,
            DateTime startTime, int disksToProcess, boolean skipSwap, boolean skipUnusedBlocks,
            JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
            JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
            boolean resetHypervisorBeforeRun, JobObjectRunListener jobObjectRunListener,
            JobObjectRunContext jobObjectRunContext, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
            @N Long bandwidthLimit) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        VmBackupJobImpl pluginJob = new VmBackupJobImpl();
        VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        HypervHost sourceHost = sourceItem.getHost();

        TransporterHost sourceProxyTransporter = HypervUtils.getProxyTransporter(gr, sourceDi);
        HypervHypervisorHostInfo sourceHostInfo = hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);
        TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, sourceTransporter);
        // The target transporter is optional; when it is null, both the target transporter info
        // and the target proxy info are null.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null
                ? PluginDtoHelperService.toPluginType(gr, targetTransporter) : null;
        // The source proxy is looked up from the discovery item and may also be absent, giving
        // null proxy info.
        TransporterHostInfo sourceProxyTransporterInfo = sourceProxyTransporter != null
                ? PluginDtoHelperService.toPluginType(sourceProxyTransporter) : null;

        TransporterHost targetProxyTransporter = targetTransporter != null
                ? targetTransporter.getProxyTransporterFromDeploymentInfo(gr) : null;
        TransporterHostInfo targetProxyTransporterInfo = targetProxyTransporter != null
                ? PluginDtoHelperService.toPluginType(targetProxyTransporter) : null;

        // The target repository is read by the same target storage id that run later passes to the
        // target analysis.
        BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);

        Map<String, Boolean> vdiskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);
        JobOptions jobOptions = job.getJobOptions();
        VmBackupMappingInfo mappingInfo = new VmBackupMappingInfo(vdiskMapping);
        // Encryption and network acceleration are decided from both transporters, the job and the
        // source VM; acceleration also depends on whether compression is enabled on the target
        // repository.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
                targetTransporter, job, sourceItem,
                targetBackupRepository.isCompressionEnabled());
        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // Application-aware processing needs both a job mode other than NONE and the per-object
        // flag. Example: mode VSS_IGNORE_ERRORS with the object flag on gives useAppAware true and
        // appAwareIgnoreErrors true; with the object flag off, both are false.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
        // Unlike useAppAware, the agent mode ignores the per-object flag and depends only on the
        // job options.
        boolean enableAppAwareAgent = isEnableAppAwareAgent(jobOptions);
        Credential credential = null;
        // A credential is loaded only when the job object references one; otherwise null is
        // converted for the plugin.
        if (jobObject.getCredentialVid() != null) {
            credential = InventoryUtils.get(gr, jobObject.getCredentialVid());
        }

        // The start time is shifted into the job's timezone and used both as the job start date
        // and as the formatted English timestamp below.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // Skipping unused blocks applies only to Windows guests. The consistency check also
        // requires the object's data consistency flag, and a null flag counts as off.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        boolean checkSkipUnusedBlocks = skipUnusedBlocks && jobObject.getDataConsistencyCheckEnabled() != null
                && jobObject.getDataConsistencyCheckEnabled();
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        // When there is no target backup object, the plugin job gets a null target and a null last
        // savepoint UUID.
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();

        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart,
                sourceItem);

        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // True only for a full backup in ACTIVE mode; a SYNTHETIC full or an incremental run both
        // count as not full active.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        // With encryption on, a non-active run reuses the encryption info of the existing backup
        // object's last savepoint, with the object's password id falling back to the job's. An
        // active full creates new info from the job's password id. Any failure is logged and
        // rethrown wrapped, so no request is built.
        if (jobOptions.isUseBackupEncryption()) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                if (!isFullActive) {
                    // Requires an existing backup object at the job object's target id, since its
                    // last savepoint supplies the encryption settings.
                    BackupObject sourceBackupObject = (BackupObject) InventoryUtils
                            .getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }
                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp,
                            encryptionPasswordId);

                    // A synthetic full additionally refreshes the KMS part of the reused
                    // encryption info.
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    backupEncryptionInfo = savepointEncryptionOptionsService
                            .createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }
                // Also attached to the metadata request, so createVmMetadata in the builder below
                // collects metadata with the same encryption info the plugin job gets.
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }

        }

        // Each call generates a new random UUID, so a retry in runInternal sends the plugin a
        // distinct job.
        pluginJob.setName(job.getName()).setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceProxyTransporter(sourceProxyTransporterInfo)
                .setTargetProxyTransporter(targetProxyTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceHostInfo(sourceHostInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()), sourceItem.isClustered())
                .setSourceVmMetadata(createVmMetadata(sourceVmMetadataRequest))
                .setTargetBackupObject(targetItem != null
                        ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setVmMappingInfo(mappingInfo)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setUseAppAwareProcessing(useAppAware)
                .setEnableAppAwareAgentMode(enableAppAwareAgent)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses()))
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());

        // The custom state from the target info is set apart from the builder chain.
        pluginJob.setCustomState(targetInfo.getCustomState());

        // All listeners and the lock service act under a system account, not the user who owns the
        // job.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        // The volatile object listener receives the source discovery item and host in two argument
        // slots each, with null for the other slots.
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService, gr,
                runAsService, accountInfo, job, sourceDi, null, sourceDi, null, sourceHost, null, sourceHost, null,
                activity);

        PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject,
                sourceTransporter, targetTransporter, null, null, InventoryTypeService.toVid(targetStorage));

        // Locks requested by the plugin are owned by this job and tagged with the backup run
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);

        // Quiescing is wired in only when an AgentHolder action state exists: it then gets the
        // plugin stop listener and this context. Otherwise the request carries no quiescing
        // service.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }

        // Savepoint metadata events are reported with the job's hypervisor type and the BACKUP job
        // type.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter,
                integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));

        return new ExecuteJobRequest().setJob(pluginJob)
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
     * True only when application-aware mode is not NONE and the agent mode is ENABLED. Example:
     * mode NONE with agent ENABLED gives false.
     */
    boolean isEnableAppAwareAgent(JobOptions jobOptions) {
        return !JobOptions.APP_AWARE_MODE.NONE.equals(jobOptions.getApplicationAwareMode())
                && JobOptions.APP_AWARE_AGENT_MODE.ENABLED.equals(jobOptions.getApplicationAwareAgentMode());
    }

    /**
     * Fixed weight for the work after the main run, independent of the context.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.HYPERV_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Serializes the collected Hyper-V metadata to UTF-8 JSON. Any failure is logged and yields
     * null, so the plugin job is still built, just without source VM metadata.
     */
    private byte[] createVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            HypervMetadata hypervMetadata = hypervDiscoveryService.collectVmMetadata(vmMetadataRequest);
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(hypervMetadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * The finish step is DATA_TRANSFER whatever job type is passed.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
