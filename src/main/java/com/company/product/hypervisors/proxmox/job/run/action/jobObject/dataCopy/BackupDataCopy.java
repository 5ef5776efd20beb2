/*
 * Runs the data-copy step of a backup job for one Proxmox virtual machine and turns the plugin's
 * result into a job-object action response. run checks that the job is a backup job and calls
 * runInternal. runInternal builds a request with createDataCopyRequest, executes it, and may build
 * and execute it once more. createDataCopyRequest reads the state that earlier actions left in the
 * run context (transporter selection, differential mode, backup mode, bandwidth) and calls
 * preparePluginCall inside a read closure, which assembles the plugin backup job with its
 * transporters, repository, encryption settings and listeners. The runCount field lives on the
 * bean instance, is incremented after every run call, and feeds the disk-count decision of later
 * attempts.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Represents backup data copy activity.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyProxmox {

    public static final String BEAN_NAME = "ProxmoxBackupDataCopy";
    /**
     * run accepts only BACKUP jobs and passes this set to assertSupportedJob.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Counts finished calls to run on this instance, whether they succeeded or not, because it is
     * incremented in the finally block. It is passed to determineProcessedDiskCount, so a retry on
     * the same instance can choose a different number of disks. With prototype scope, each bean
     * lookup gets its own counter starting at zero.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Any throwable from this check lands in the catch below and becomes a retryable
            // failed response.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Target analysis runs for both successful and stopped runs, with the stopped flag
            // passed through; failed responses skip it.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

                // The cast to VmBackupJob relies on preparePluginCall having built a
                // VmBackupJobImpl for the last plugin call. The target storage vid is resolved the
                // same way as in preparePluginCall.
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
                        getTargetStorageVid(jobObjectRunContext));
            }

            // The differential-tracking change is reported only for a fully successful run, not
            // for a stopped one.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs on success, failure and exception alike, so the next attempt always sees a
            // count one higher.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight for this action, independent of the context passed in.
        return CommonConstants.PROXMOX_BACKUP_DATA_COPY_WEIGHT;
    }

    /**
     * Makes at most two plugin calls and returns the response of the last one.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
                                            JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);

        // After a hypervisor differential error, retrying is prohibited and the data copy is not
        // rerun.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The || short-circuits: when detectBackup reports a corrupted backup, the invalid
            // disk mapping check is not evaluated. Either detection leads to exactly one more
            // attempt.
            if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity) ||
                    dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // run the data copy once more after a corrupted backup or invalid disk mapping was detected
                request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                // The request is rebuilt so that it picks up the current last failure reason and
                // context. The second response is returned as is, even if it fails again.
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    /**
     * Collects the inputs that earlier actions stored in the object-level and job-level contexts
     * and wraps the plugin request into a RunDataCopyRequest.
     */
    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     final JobObjectRunListener jobObjectRunListener) throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        // The plugin holder comes from the parent, job-level context. The other action states come
        // from this object's own context.
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        // The transporter detection, differential mode and backup mode states are dereferenced
        // without null checks, so those actions must have stored their responses before this call.
        // Bandwidth state is optional and checked for null.
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        // The disk count depends on whether the previous attempt failed with a generic transporter
        // error, on the load allocated to the selected transporters, and on how many runs this
        // instance has already made.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);
        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // The plugin request is built inside a gr read closure, because preparePluginCall
        // reattaches and navigates persisted entities. The closure's generic result is cast
        // unchecked to ExecuteJobRequest.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(jobObject,
                        jobExecution,
                        detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(),
                        executionStartTime,
                        disksToProcess,
                        jobObjectRunContext.isSkipSwap(),
                        jobObjectRunContext.isSkipUnusedBlocks(),
                        differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(),
                        jobObjectRunListener,
                        jobObjectRunContext,
                        backupModeResponse.isFullBackup(),
                        backupModeResponse.getFullBackupMode(),
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
            }
        });

        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }


    /**
     * Builds the plugin-side VmBackupJobImpl from persisted job, VM, transporter and repository
     * data, then attaches the listeners and services that the plugin calls back into while it
     * runs.
     */
    private ExecuteJobRequest preparePluginCall(final JobObject jobObject,
                                                final JobExecution jobExecution,
                                                final TransporterHost sourceTransporter,
                                                final TransporterHost targetTransporter,
                                                final DateTime startTime,
                                                final int disksToProcess,
                                                boolean skipSwap,
                                                boolean skipUnusedBlocks,
                                                final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                                final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                                final boolean resetHypervisorBeforeRun,
                                                final JobObjectRunListener jobObjectRunListener,
                                                final JobObjectRunContext jobObjectRunContext,
                                                boolean fullBackup,
                                                JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                @N Long bandwidthLimit) throws Exception {

        // The job object and execution passed in are reattached to the current gr session before
        // their relations, such as the job, are navigated.
        JobObject jobObjectBag = gr.reattach(jobObject);

        Job job = jobObjectBag.getJob();
        JobExecution jobExecutionBag = gr.reattach(jobExecution);

        final VmBackupJobImpl pluginJob = new VmBackupJobImpl();

        // The source VM must exist. Its discovery item and host are used for the proxy
        // transporter, the host info and the volatile-object listener.
        final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObjectBag.getSourceVid());
        final ProxmoxDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        final ProxmoxHost sourceHost = sourceItem.getHost();

        final TransporterHost sourceProxyTransporter = ProxmoxUtils.getProxyTransporter(gr, sourceDi);

        // Only the source transporter info carries an exclusive transporter lock, created for the
        // BACKUP_JOB_RUN reason.
        final TransporterHostInfo sourceTransporterInfo =
                ProxmoxPluginDtoHelperService.toPluginType(gr, sourceTransporter, TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN));
        // The target transporter and both proxy transporters are optional; each of their plugin
        // infos is null when the transporter is missing.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(gr, targetTransporter) : null;
        TransporterHostInfo sourceProxyTransporterInfo = sourceProxyTransporter != null ? PluginDtoHelperService.toPluginType(sourceProxyTransporter) : null;
        // The target proxy comes from the target transporter's deployment info, whereas the source
        // proxy is derived from the VM's discovery item.
        TransporterHost targetProxyTransporter = targetTransporter != null ? targetTransporter.getProxyTransporterFromDeploymentInfo(gr) : null;
        TransporterHostInfo targetProxyTransporterInfo = targetProxyTransporter != null ? PluginDtoHelperService.toPluginType(targetProxyTransporter) : null;

        final ProxmoxHypervisorHostInfo sourceHostInfo = proxmoxPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);
        // The plugin reaches the source host through the source transporter set here.
        sourceHostInfo.setTransporterHostInfo(sourceTransporterInfo);

        // This target storage vid is the same one run passes to analyzeBackupObjectTarget.
        final BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        final PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);


        // The disk mapping, keyed by string with a boolean per entry, is built from the job object
        // and the VM and is sent wrapped in VmBackupMappingInfo.
        final Map<String, Boolean> vdiskMapping = dataCopyProcessingService.createDiskMapping(jobObjectBag, sourceItem);
        final JobOptions jobOptions = job.getJobOptions();
        final VmBackupMappingInfo mappingInfo = new VmBackupMappingInfo(vdiskMapping);

        // This is the data-encryption flag for the transfer between transporters. Backup
        // encryption is handled separately further down.
        final boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);

        // The acceleration mode also takes into account whether the target repository has
        // compression enabled.
        final JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());

        final JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs both a job mode other than NONE and app-aware enabled on the
        // job object. Example: mode VSS_IGNORE_ERRORS with the object enabled gives useAppAware
        // true and appAwareIgnoreErrors true; mode NONE gives false for both.
        final boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObjectBag.getAppAwareEnabled();
        final boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

        final Credential credential;
        // The credential is optional; without a credential vid on the job object, null is passed
        // to the plugin DTO conversion together with the VM's IP addresses.
        if (jobObjectBag.getCredentialVid() != null) {
            credential = InventoryUtils.get(gr, jobObjectBag.getCredentialVid());
        } else {
            credential = null;
        }


        // The job start time is converted to the job's resolved timezone. It is used for the start
        // date, the formatted start date and the metadata request.
        final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Skipping unused blocks stays on only for Windows VMs. For a Linux VM both this flag and
        // the consistency check below end up false.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        // The consistency check needs skipUnusedBlocks and an explicit true on the job object; a
        // null setting counts as false.
        final boolean checkSkipUnusedBlocks = skipUnusedBlocks && jobObjectBag.getDataConsistencyCheckEnabled() != null && jobObjectBag.getDataConsistencyCheckEnabled();

        final Integer blockSize = dataCopyProcessingService.getBlockSize();

        // The target info gives the backup object, which may be null, and also the custom target
        // backup UUID and the custom state. A null target sends null for both the target object
        // and the last savepoint UUID.
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObjectBag);
        BackupObject targetItem = targetInfo.getTarget();

        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecutionBag, jobStart, sourceItem);

        boolean isUseBackupEncryption = jobOptions.isUseBackupEncryption();

        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // True only for a full backup in ACTIVE mode; such a backup gets fresh encryption info
        // rather than reusing the last savepoint's.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;

        // Without backup encryption, the default-constructed BackupEncryptionInfo is sent
        // unchanged.
        if (isUseBackupEncryption) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);

                // For incremental or synthetic-full runs, the encryption info is taken from the
                // last savepoint of the existing backup object. The object-level password id is
                // used first, with the job-level one as fallback.
                if (!isFullActive) {
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObjectBag.getTargetVid());
                    Savepoint savepoint = sourceBackupObject.getLastSavepoint();

                    Long encryptionPasswordId = jobObjectBag.getEncryptionPasswordId();

                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }

                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint,
                            encryptionPasswordId);

                    // A synthetic full backup additionally refreshes the KMS-related part of the
                    // reused encryption info.
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    // An active full backup creates new encryption info from the job-level
                    // password id only; the object-level id is not consulted here.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }

                // The same encryption info goes into the VM metadata request and, later, into the
                // plugin job.
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);

            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }
        }

        // Each plugin call gets a new random UUID, so the rerun in runInternal has its own id.
        // App-aware agent mode is always off. The formatted start date uses English and the same
        // timestamp format that is sent as the timestamp format.
        pluginJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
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
                .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setVmMappingInfo(mappingInfo)
                .setSourceVmTemplate(sourceItem.isVmTemplate())
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setUseAppAwareProcessing(useAppAware)
                .setEnableAppAwareAgentMode(false)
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
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid())
                .setApiBehavior(getProxmoxApiBehavior());

        // The custom state from the target info is passed separately from the builder chain.
        pluginJob.setCustomState(targetInfo.getCustomState());

        // Every listener and the lock service built below act under the system account.
        final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The VM name is passed for both name parameters of the progress listener.
        JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObjectBag, accountInfo);
        // The volatile-object listener receives the discovery item and the host twice each, with
        // null in the alternating positions.
        ProxmoxJobVolatileObjectListener volatileObjectListener = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr, runAsService,
                accountInfo, job, sourceDi, null, sourceDi, null, sourceHost, null, sourceHost, null, activity);
        PluginEventListener jobEventListener = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecutionBag, jobObjectBag, sourceTransporter, targetTransporter, null, null, InventoryTypeService.toVid(targetStorage));
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        // Quiescing is used only when an AgentHolder state exists. The shared quiescingService
        // field is then cast to its implementation, given the plugin stop listener, and
        // initialized with this context; otherwise null is sent as the quiescing service.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }
        // The savepoint metadata listener is typed with the job's hypervisor type and the BACKUP
        // job type.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jobProgressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(volatileObjectListener)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jobEventListener)
                .setQuiescingService(agentInstalled ? quiescingService : null)
                .setLockService(pluginLockService)
                .setJobSavepointMetadataListener(jobSavepointMetadataListener);
    }


    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed post-run weight, independent of the context.
        return CommonConstants.PROXMOX_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Collects the VM's Proxmox metadata, serializes it to JSON with the shared Gson instance and
     * encodes it as UTF-8. Any failure is logged and yields null, so missing metadata does not
     * stop the plugin call from being built.
     */
    private byte[] createVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            ProxmoxMetadata proxmoxMetadata = proxmoxDiscoveryService.collectVmMetadata(vmMetadataRequest);
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(proxmoxMetadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return null;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // When a plugin job exists, its target backup object is refreshed from the target vid
        // stored on the source object, before the superclass closes the call. InventoryUtils.get
        // may return null, and then the field is left as it was. The cast assumes the plugin job
        // is the VmBackupJobImpl built by preparePluginCall.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);

            if (sourceObject.getTargetVid() != null) {
                BackupObject backupObject = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (backupObject != null) {
                    ((VmBackupJobImpl) pluginJob).setTargetBackupObject(new JobObjectInfo(backupObject.getUuid(), backupObject.getName()));
                }
            }
        }

        // The superclass is called with or without a plugin job, passing the reattached source
        // object when one was reattached.
        super.closeLastPluginCall(sourceObject);
    }


    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Reports DATA_TRANSFER as the finishing logical step for every job type passed in.
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
