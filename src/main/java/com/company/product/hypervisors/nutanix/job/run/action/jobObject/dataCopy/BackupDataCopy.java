/*
 * Runs the data-copy step of a Nutanix backup for one job object and returns a retryable failure
 * instead of throwing. run checks the job type and calls runInternal, which builds a plugin
 * request through createDataCopyRequest and preparePluginCall and sends it with runDataCopyCall,
 * making at most two calls. When the run succeeds or is stopped, run then passes the result to the
 * backup-target analysis. The runCount field is shared by successive run calls on one instance and
 * feeds the disk-count decision. closeLastPluginCall adds the target backup object to the last
 * plugin job before the base class closes it.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobPluginEventListener;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobVolatileObjectListener;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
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
 * Prototype scope makes Spring create a new instance for each lookup, so runCount and the last
 * plugin job are per instance and are not shared between job objects.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope(value = "prototype")
@SuppressWarnings({"ConstantConditions", "all"})
public class BackupDataCopy extends AbstractDataCopyNutanix {

    // The bean registers under this name rather than the default class-derived name, so lookups
    // must use this constant.
    public static final String BEAN_NAME = "NutanixBackupDataCopy";

    // Holds only BACKUP, so assertSupportedJob in run accepts backup jobs alone.
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
    // It is read in createDataCopyRequest before the finally block in run increments it, so the
    // first run passes 0 and a retried run passes 1.
    private int runCount = 0; // incremental counter of how many times method 'run' has been called

    // Any Throwable, including one from the job-type check, is logged and turned into a failed
    // response marked as retryable, so run itself never throws.
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // An exception thrown here never reaches the plugin; it is handled by the catch below.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // This may call the plugin twice, and only the final response is wrapped and analyzed.
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // analyze backup target
            // if stopped case, should do some data storing work, so perform the analyzing logic
            if (response.isOk() || response.isStopped()) {
                // The parent run context is needed only for the immutable-savepoint retention
                // value passed below.
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                JobExecution jobExecution = jobObjectRunContext.getJobExecutionStep().getJobExecution();
                // This runs for a stopped result as well as an ok one, and the isStopped flag
                // tells the analysis which case it is; it uses the plugin job from the most recent
                // call.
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

            // Differential-tracking change is reported only for a fully successful run, not for a
            // stopped one.
            if (response.isOk())
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // setCanRetry(true) marks every caught failure as retryable; the differential-error
            // path in runInternal calls prohibitRetryOnDifferentialError before this point.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // This runs in finally, so the count rises on success, stop and failure alike, and the
            // next attempt asks for a disk count based on the higher value.
            runCount++;
        }
    }

    // Sends the first plugin call. On a hypervisor differential error it calls
    // prohibitRetryOnDifferentialError and returns that response as is. Otherwise, if savepoint
    // corruption or an invalid disk-mapping error is detected, it builds a new request and calls
    // the plugin once more, then returns the second response whatever its result.
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
                                            JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext,
                getLastFailureReason(jobObjectRunContext),
                jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR))
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        else {
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The || short-circuits, so the disk-mapping check runs only when no savepoint
            // corruption is detected.
            if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // The request is rebuilt rather than reused: it takes a fresh last-failure reason,
                // and preparePluginCall gives the new plugin job a new random UUID.
                request = createDataCopyRequest(jobObjectRunContext,
                        getLastFailureReason(jobObjectRunContext),
                        jobObjectRunListener);
                response = runDataCopyCall(request);
            }
        }

        return response;
    }

    // Collects the state earlier actions left in the contexts. The plugin holder comes from the
    // job-wide parent context; transporter selection, differential mode, backup mode and bandwidth
    // come from the per-object context. Only bandwidth is checked for null, so the other states
    // must already be present or a NullPointerException follows. A null bandwidth state is passed
    // on as a null limit.
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     JobObjectRunListener jobObjectRunListener) throws Exception {
        JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

        // The holder supplies the plugin JobService for the source hypervisor type taken from
        // srcInfo.
        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The execution is loaded here and reattached inside preparePluginCall, because that
        // method runs inside the read closure below.
        final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
        final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

        // Number of disks to process depends on a previous transporter failure and on the run count
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(),
                runCount);

        SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // preparePluginCall runs inside gr.readAndReturn, so all of its inventory reads and
        // reattachments happen within that read call, and the built ExecuteJobRequest is returned
        // from it.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public ExecuteJobRequest execute() throws Exception {
                return preparePluginCall(
                        jobObject,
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
                        backupModeResponse.isFullBackup(),
                        backupModeResponse.getFullBackupMode(),
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                        jobObjectRunContext);
            }
        });

        // The plugin job service and context travel with the request so runDataCopyCall can call
        // the plugin for this source.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    // Does the extra work only when a plugin call was made. It reattaches the source object and,
    // if it now has a target vid that resolves to a backup object, sets that object on the plugin
    // job, even if it was null when the job was prepared. It then always delegates to the base
    // class, even when there is no plugin job.
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null)
                    ((VmBackupJobImpl) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    // Builds the VmBackupJobImpl with every setting the plugin needs: transporters, repository, VM
    // identity and metadata, disk mapping, app-aware, encryption and backup-mode options. It then
    // creates the listeners for progress, custom state, volatile objects, events, locks and
    // savepoint metadata. Each call sets a fresh random job UUID. Errors from the encryption setup
    // are rethrown as Exception.
    private ExecuteJobRequest preparePluginCall(
            JobObject jobObject,
            JobExecution jobExecution,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter,
            DateTime startTime,
            int disksToProcess,
            boolean skipSwap,
            boolean skipUnusedBlocks,
            JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
            JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
            boolean resetHypervisorBeforeRun,
            JobObjectRunListener jobObjectRunListener,
            boolean fullBackup,
            JobConstants.FULL_BACKUP_MODE fullBackupMode,
            final @N Long bandwidthLimit,
            JobObjectRunContext jobObjectRunContext) throws Exception {
        // Both entities were loaded outside this read closure, so they are reattached before their
        // associations are used.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        VmBackupJobImpl pluginJob = new VmBackupJobImpl();
        // getExisting is used, so the source VM must still be in inventory.
        VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        NutanixDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();

        NutanixHypervisorHostInfo sourceHostInfo = nutanixPluginDtoHelperService.toPluginType(sourceDi);
        VirtualMachine sourceTransporterVm = sourceTransporter.getNutanixDeploymentInfo().getVm();
        // Only the source transporter carries an exclusive lock, taken for the BACKUP_JOB_RUN
        // reason; the target transporter info has none.
        TransporterHostInfo sourceTransporterInfo =
                NutanixPluginDtoHelperService.toPluginType(sourceTransporter,
                        sourceHostInfo,
                        sourceTransporterVm,
                        TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN));
        TransporterHostInfo targetTransporterInfo = NutanixPluginDtoHelperService.toPluginType(targetTransporter);

        // The repository is resolved from the vid that getTargetStorageVid derives from the
        // context, the same vid passed to the analysis in run.
        BackupRepository targetStorage = InventoryUtils.getExisting(
                gr,
                getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);

        // The String-to-Boolean disk map is built from the job object and the VM, then wrapped in
        // the mapping info below.
        Map<String, Boolean> vdiskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);

        JobOptions jobOptions = job.getJobOptions();

        VmBackupMappingInfo mappingInfo = new VmBackupMappingInfo(vdiskMapping);

        // Converts the job option into the plugin's transport-mode enum.
        final JobConstants.TRANSPORT_MODE transporterMode =
                DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        // Both decisions depend on the two transporters, the job and the VM; network acceleration
        // also depends on whether the target repository compresses.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
                getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem,
                        targetBackupRepository.isCompressionEnabled());

        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs the job mode to be other than NONE and the object to have it
        // enabled. For example, mode VSS_IGNORE_ERRORS with the object disabled gives false for
        // both flags.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

        // The run start is moved into the job's resolved timezone, and that value feeds the
        // metadata request and the formatted start date.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // A null consistency-check flag counts as false. For example, skipUnusedBlocks true with
        // the flag null gives checkSkipUnusedBlocks false.
        boolean checkSkipUnusedBlocks = skipUnusedBlocks && (jobObject.getDataConsistencyCheckEnabled() != null && jobObject.getDataConsistencyCheckEnabled());

        Integer blockSize = dataCopyProcessingService.getBlockSize();

        // VM metadata
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(
                jobExecution,
                jobStart,
                sourceItem);

        // Custom target handling
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);

        // The target can be null, and the builder below then sets a null target backup object and
        // a null last savepoint UUID.
        BackupObject targetItem = targetInfo.getTarget();

        // This empty info is what the plugin gets when backup encryption is off.
        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();

        // prepare backup encryption
        boolean isFullActive = (fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode);
        // An active full backup creates new encryption info from the job-level password. Any other
        // run reads the info of the last savepoint on the existing target, and a synthetic full
        // backup also updates it. Any failure, including the transporter compatibility check, is
        // logged and rethrown, which aborts request building.
        if (jobOptions.isUseBackupEncryption()) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                if (!isFullActive) {
                    // Non-active runs need an existing backup object with a last savepoint to take
                    // encryption settings from.
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    // A password set on the job object takes priority over the job-level one.
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }

                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);

                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        // ask KMS for target encryption info
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }

                } else {
                    // This path uses only the job-level password, not the object override.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(
                            jobOptions.getEncryptionPasswordId());
                }
                // The metadata request receives the encryption info here, before createVmMetadata
                // builds the VM metadata from it.
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }
        }

        // Build plugin call's job object.
        pluginJob
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceHostInfo(sourceHostInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceVmMetadata(createVmMetadata(sourceVmMetadataRequest))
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
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid())
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // custom data block
        pluginJob.setCustomState(targetInfo.getCustomState());

        // Build listeners.
        final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The progress listener receives the VM name for both of its name parameters and forwards
        // progress to the object run listener; every listener here runs under a system account.
        final JobProgressListenerImpl jpl = new JobProgressListenerImpl(
                alerter,
                runAsService,
                sourceItem.getName(),
                sourceItem.getName(),
                accountInfo,
                jobObjectRunListener);
        // Custom state reported by the plugin is written back to the job object through gr.
        final JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(
                alerter,
                runAsService,
                gr,
                jobObject,
                accountInfo);
        // The volatile-object listener is scoped to the source VM's discovery item and the source
        // transporter's cluster discovery item.
        final NutanixJobVolatileObjectListener vol = new NutanixJobVolatileObjectListener(
                volatileObjectService,
                gr,
                runAsService,
                accountInfo,
                job,
                sourceDi,
                null,
                sourceTransporter.getNutanixDeploymentInfo().getCluster().getDiscoveryItem(),
                null,
                activity);
        // Events go out with JOB_EXECUTION as their source and carry both transporters and the
        // target storage vid.
        final PluginEventListener jel = new NutanixJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION,
                activity,
                integrationLocatorService,
                alerter,
                accountInfo,
                job,
                jobExecution,
                jobObject,
                sourceTransporter,
                targetTransporter,
                null,
                null,
                InventoryTypeService.toVid(targetStorage));
        // Locks the plugin requests are owned by the job and use the same BACKUP_JOB_RUN reason as
        // the source transporter lock.
        final PluginLockService pluginLockService = new PluginLockServiceImpl(
                alerter,
                runAsService,
                lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN,
                accountInfo);
        // The job type is looked up by the string value of BACKUP, and the hypervisor type is
        // taken from the context's job.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(
                alerter,
                integrationLocatorService,
                jobObjectRunContext.getJob().getHvType(),
                CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString())
        );

        // Bundles the plugin job with its listeners; the stop listener comes from the base class.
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

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // This fixed weight ignores the context, so every object counts the same toward progress.
        return CommonConstants.NUTANIX_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext context) {
        // The post-run weight is also fixed and comes from a separate constant.
        return CommonConstants.NUTANIX_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    // Collects the VM metadata, serializes it to JSON with the shared Gson instance and returns
    // the UTF-8 bytes. Any failure is logged and null is returned, so the plugin job then gets
    // null metadata rather than the run failing.
    private byte[] createVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            NutanixMetadata nutanixMetadata = nutanixDiscoveryService.collectVmMetadata(vmMetadataRequest);
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return null;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Returns DATA_TRANSFER whatever job type is passed.
        return LogicalStep.STEP.DATA_TRANSFER;
    }

}
