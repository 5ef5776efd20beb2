/*
 * Runs the backup data-copy step for one EC2 instance job object and turns the plugin result into
 * a job-object action response. run checks that the job is a backup, then runInternal builds a
 * plugin request and runs the data copy, retrying once if a corrupted savepoint is detected; an ok
 * or stopped result is then passed on for target analysis. createDataCopyRequest collects state
 * that earlier actions stored on the run contexts and calls preparePluginCall inside a read
 * closure. preparePluginCall converts inventory items into plugin DTOs, resolves encryption,
 * app-aware and volume options, serializes instance metadata to JSON and wires the listeners.
 * closeLastPluginCall records the target backup object and unlocks the source transporter before
 * the superclass closes the call.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.backup.Ec2InstanceMetadata;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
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
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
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
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup gets a new instance with its own
 * runCount.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "AwsBackupDataCopy";
    /**
     * The only job type run accepts; any other type makes assertSupportedJob fail, and run's catch
     * turns that into a failed response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Used to take the exclusive source-transporter lock in preparePluginCall and to back the
     * PluginLockServiceImpl handed to the plugin.
     */
    @Autowired
    private LockService lockService;

    /**
     * Handed to the plugin only when an AgentHolder action state exists; it is cast to
     * QuiescingServiceImpl to set its stop listener and initialize it.
     */
    @Autowired
    private QuiescingService quiescingService;

    /**
     * Counts the run calls made on this instance, starting at 0; it is passed to
     * determineProcessedDiskCount so later attempts can choose a different disk count.
     */
    private int runCount = 0;

    /**
     * Never throws: each outcome, including an unsupported job type, becomes a
     * RunJobObjectActionResponse, and every failure is marked retryable.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            response = createResponse(runDataCopyResponse);
            // Target analysis happens for both completed and stopped copies; the stopped flag is
            // passed along so the analysis knows the copy did not finish.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                // The last plugin job is cast to AwsEc2BackupJob because this class only ever
                // builds that plugin job type; the schedule name comes from the execution summary
                // of the parent job run.
                dataCopyProcessingService.analyzeBackupObjectTarget(
                    runDataCopyResponse, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
                    response.isStopped(), null, jobObjectRunContext.getJobExecutionStep(),
                    (AwsEc2BackupJob) getLastPluginJob(), jobExecution.getSummary().getScheduleName(),
                    getKeepImmutableSavepointCountInMinutes(jobRunContext), getTargetStorageVid(jobObjectRunContext));
            }
        } catch (Throwable t) {
            // Catches Throwable, including Errors, so a failure anywhere in the request build,
            // copy or analysis reaches the caller as a failed response instead of an exception.
            alerter.error(t);
            response = RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Incremented in finally, so failed attempts count too; the next call's
            // createDataCopyRequest sees the higher value.
            runCount++;
        }
        return response;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed progress weight for this action, independent of the context passed in.
        return CommonConstants.AWS_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight for the work that follows the run, also independent of the context.
        return CommonConstants.AWS_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Makes at most two data-copy calls; the second response is returned as is, even if it would
     * again be detected as corrupted.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
                                            JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext,
                getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // run once more if a corrupted savepoint was detected
        if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)) {
            // The request is rebuilt rather than reused, so the latest failure reason, a new
            // plugin job UUID and the current context state go into the retry.
            request = createDataCopyRequest(jobObjectRunContext,
                    getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
            response = runDataCopyCall(request);
        }
        return response;
    }

    /**
     * Expects earlier actions to have stored a HypervisorPluginHolder on the parent context and a
     * SelectAndLockTransportersResponse and SelectBackupModeResponse on this context; those are
     * dereferenced without a null check, while BandwidthAllocationState is optional and yields a
     * null limit.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     JobObjectRunListener jobObjectRunListener) throws Exception {
        JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        // The plugin holder lives on the job-level parent context, while transporter selection,
        // backup mode and bandwidth are per-object states.
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        // The first argument is true only when the previous plugin failure was
        // GENERIC_TRANSPORTER_ERROR; together with the allocated load and runCount it sets how
        // many disks this attempt processes.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);
        SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // preparePluginCall runs inside gr.readAndReturn because it reattaches entities and reads
        // inventory; the result is returned through the closure's generic T.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(jobObject, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                        executionStartTime, disksToProcess, jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(),
                        jobObjectRunListener, jobObjectRunContext, backupModeResponse.isFullBackup(),
                        backupModeResponse.getFullBackupMode(), bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
            }
        });
        // The request carries the source info, the prepared plugin request, the
        // hypervisor-specific JobService and the context for runDataCopyCall.
        return new RunDataCopyRequest()
            .setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
            .setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
    }

    ///////////////////
    /// Plugin stuff

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // If a plugin job was run, the reattached source object's target backup object (when it
        // resolves) is recorded on that job before the call is closed.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The reattached instance replaces the parameter, so it is also the object the
            // superclass receives below.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                // A target VID that does not resolve to a BackupObject leaves the plugin job's
                // target unchanged.
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((AwsEc2BackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }

        // unlock source transporter
        if (pluginJob != null && pluginJob instanceof AwsEc2BackupJob) {
            ((AwsEc2BackupJob) pluginJob).getSourceTransporter().unlock();
        }
        // Called last, after the target info is set and the source transporter is unlocked, and
        // also when no plugin job exists.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds a new AwsEc2BackupJob from the reattached job object, its EC2 instance, the target
     * repository and the job options, then wraps it with its listeners, lock and quiescing
     * services into an ExecuteJobRequest.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject,
                                                TransporterHost sourceTransporter,
                                                TransporterHost targetTransporter,
                                                DateTime startTime, int disksToProcess,
                                                boolean skipSwap, boolean skipUnusedBlocks,
                                                JobObjectRunListener jobObjectRunListener,
                                                JobObjectRunContext jobObjectRunContext,
                                                boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                @N Long bandwidthLimit) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();

        // The execution is reached through the reattached execution step and is later given to the
        // event listener and the metadata request.
        JobExecution jobExecution = gr.reattach(jobObjectRunContext.getJobExecutionStep()).getJobExecution();
        AwsEc2BackupJob pluginJob = new AwsEc2BackupJob();

        // The source transporter is converted with an exclusive BACKUP_JOB_RUN lock attached;
        // closeLastPluginCall releases it through getSourceTransporter().unlock().
        AwsTransporterHostInfo sourceTransporterInfo = AwsPluginDtoHelperService.toAwsPluginType(sourceTransporter, alerter,
            TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN));
        // No target transporter gives a null targetTransporterInfo on the plugin job.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(targetTransporter) : null;

        Ec2Instance sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        AwsDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        // Account info combines the discovery item's name and access keys with the UUID of the
        // instance's region; the same region later scopes the volatile-object listener.
        AwsAccountInfo sourceHostInfo = new AwsAccountInfo(
            sourceDi.getName(), sourceDi.getAccessKey(),
            sourceDi.getSecretAccessKey(), sourceItem.getRegion().getUuid());

        BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);

        // Volume mapping from the job object's disk selection against the instance, keyed by
        // string with a boolean per entry.
        Map<String, Boolean> volumeMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);
        JobOptions jobOptions = job.getJobOptions();
        // Throws FeatureNotSupportedException for any type the switch in getTemporaryVolumeType
        // does not map.
        Constants.EC2_VOLUME_TYPE temporaryVolumeType = getTemporaryVolumeType(jobOptions.getTemporaryVolumeType());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // The repository's compression flag takes part in choosing the network acceleration mode,
        // alongside both transporters, the job and the instance.
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
            targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());
        JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());

        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs both a job-level mode other than NONE and the job object's
        // own flag.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
        // Ignoring app-aware failures requires app-aware to be in use, for example mode
        // VSS_IGNORE_ERRORS with the object flag off gives false for both values.
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

        // Start time shifted to the job's timezone; it feeds the plugin start date, the formatted
        // English timestamp and the metadata request.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        String sourceInstanceId = sourceItem.getInstanceId();
        Ec2InstanceInfo sourceVm = new Ec2InstanceInfo(sourceInstanceId, sourceItem.getName());

        // No credential VID leaves credential null, and that null is converted for the plugin job.
        Credential credential = jobObject.getCredentialVid() == null ? null : InventoryUtils.get(gr, jobObject.getCredentialVid());

        // Skipping unused blocks is kept only for Windows instances, for example a request to skip
        // on a non-Windows instance becomes false here.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        // The check needs the platform-filtered flag and a data-consistency flag that is
        // explicitly true; a null flag counts as false.
        boolean checkSkipUnusedBlocks = skipUnusedBlocks && jobObject.getDataConsistencyCheckEnabled() != null && jobObject.getDataConsistencyCheckEnabled();

        Integer blockSize = dataCopyProcessingService.getBlockSize();

        // Built before the encryption block so that block can attach the encryption info to the
        // metadata request.
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        // A null target (no backup object yet) leaves the plugin job's target object and last
        // savepoint UUID null.
        BackupObject targetItem = targetInfo.getTarget();

        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // True only for a full backup in ACTIVE mode; a synthetic full or an incremental run is
        // false.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        if (jobOptions.isUseBackupEncryption()) {
            try {
                // Validation runs inside the try, so an incompatible transporter is alerted and
                // rethrown like any other encryption failure.
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                // Non-active runs reuse the encryption info of the existing backup object's last
                // savepoint, for example fullBackup true with SYNTHETIC takes this branch and then
                // also updates the KMS info.
                if (!isFullActive) {
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    // The job object's password ID takes precedence, and the job-level ID is used
                    // only when the object has none.
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }

                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    // An active full backup creates new encryption info from the job-level
                    // password ID only; any object-level ID is not consulted.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                // The cause is wrapped in a checked Exception that propagates out of
                // createDataCopyRequest to run's catch, which returns a retryable failure.
                throw new Exception(t);
            }
        }

        // Each call generates a new random plugin job UUID, so the corruption retry runs with a
        // different one; the source metadata bytes are null if serialization failed.
        pluginJob.setName(job.getName()).setUuid(UUID.randomUUID().toString()).setJobStartDate(jobStart)
            .setSourceTransporter(sourceTransporterInfo).setTargetTransporter(targetTransporterInfo).setDisksToProcess(disksToProcess)
            .setSourceHostInfo(sourceHostInfo).setTargetBackupRepository(targetBackupRepository).setSourceVm(sourceVm)
            .setSourceVmMetadata(createEc2InstanceMetadata(sourceVmMetadataRequest))
            .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
            .setVolumeMapping(volumeMapping).setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
            .setUseAppAwareProcessing(useAppAware).setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
            .setNetworkAccelerationMode(networkAccelerationMode).setDiffTrackingMode(diffTrackingMode)
            .setEncryptData(useEncryption).setSkipSwap(skipSwap).setSkipUnusedBlocks(skipUnusedBlocks)
            .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks).setProfilingEnabled(jobOptions.isProfilingEnabled())
            .setBlockSize(blockSize).setTemporaryVolumeType(temporaryVolumeType)
            .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10En()))
            .setFullBackup(fullBackup).setFullBackupMode(fullBackupMode)
            .setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getHostNameOrIps()))
            .setBandwidthLimit(bandwidthLimit).setTimestampFormat(LocaleUtils.getTimestampFormat10En())
            .setBackupEncryptionInfo(backupEncryptionInfo).setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());
        // Custom state from the target info is set separately from the builder chain.
        pluginJob.setCustomState(targetInfo.getCustomState());

        // All listeners and the plugin lock service act under the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The instance name is passed for both name arguments of the progress listener.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        AwsJobVolatileObjectListener vol = new AwsJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null,
            sourceHostInfo.getRegion(), null, activity);
        // The event listener gets both transporters, the job execution and the target storage VID,
        // so plugin events can be tied to this run.
        PluginEventListener jel = new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo,
            job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(targetStorage));
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        // An AgentHolder action state signals an installed agent; only then is the quiescing
        // service given the stop listener, initialized with this context and passed on, otherwise
        // the request carries null.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }
        // The savepoint metadata listener is created with the job's hypervisor type and the BACKUP
        // job type.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));

        // The same stop listener from getPluginStopListener is given to both the request and, when
        // an agent is present, the quiescing service.
        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl).setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol).setJobStopListener(getPluginStopListener()).setJobEventListener(jel)
                .setQuiescingService(agentInstalled ? quiescingService : null).setLockService(pluginLockService)
                .setJobSavepointMetadataListener(jobSavepointMetadataListener);
    }

    /**
     * Returns the instance metadata as UTF-8 JSON bytes, or null after alerting when anything
     * fails, so a metadata problem does not stop the request from being built.
     */
    private byte[] createEc2InstanceMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            Ec2InstanceMetadata metadata = new Ec2InstanceMetadata();
            Ec2Instance ec2Instance = (Ec2Instance) vmMetadataRequest.getSourceObject();
            // Instance fields are read inside gr.read, and the availability zone comes from the
            // reattached instance.
            gr.read(() -> {
                Ec2Instance ec2InstanceLocal = gr.reattach(ec2Instance);
                metadata.setAvailabilityZoneId(ec2InstanceLocal.getAvailabilityZone().getName());
                // Security group names are joined by getItemString only when groups exist; with
                // none, the field stays unset.
                if (!ec2Instance.getSecurityGroups().isEmpty()) {
                    metadata.setSecurityGroupIds(CommonUtils.getItemString(ec2Instance.getSecurityGroups()
                            .stream().map(SecurityGroup::getName).collect(Collectors.toList())));
                }
                if (!ec2Instance.getNetworkInterfaces().isEmpty()) {
                    // One NicMetadata per network interface, carrying its ID as name, MAC, zone,
                    // VPC, subnet and security group IDs; with no interfaces, the list stays
                    // unset.
                    List<Ec2InstanceMetadata.NicMetadata> nicMetadataList = new ArrayList<>();
                    for (NetworkInterface networkInterface : ec2Instance.getNetworkInterfaces()) {
                        Ec2InstanceMetadata.NicMetadata nicMetadata = new Ec2InstanceMetadata.NicMetadata()
                                .setName(networkInterface.getNetworkInterfaceId()).setMac(networkInterface.getMacAddress())
                                .setAvailabilityZoneId(networkInterface.getAvailabilityZoneId()).setVpcId(networkInterface.getVpcId())
                                .setSubnetId(networkInterface.getSubnetId()).setSecurityGroupIds(networkInterface.getSecurityGroupIds());
                        nicMetadataList.add(nicMetadata);
                    }
                    metadata.setNicMetadataList(nicMetadataList);
                }
            });
            // Job-related fields come from the metadata request and are set after the read; the
            // protected policy is converted to the plugin enum.
            metadata.setJobName(vmMetadataRequest.getJobName()).setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName()).setExpired(vmMetadataRequest.getExpired())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()))
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention()).setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());
            // Serialized with the shared Gson instance, then encoded as UTF-8.
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Maps the job option to the plugin's EC2 volume type, for example GENERAL_PURPOSE3_SSD
     * becomes GP3_SSD; any constant not listed reaches default and throws.
     */
    private Constants.EC2_VOLUME_TYPE getTemporaryVolumeType(JobOptions.TEMPORARY_VOLUME_TYPE type) {
        Constants.EC2_VOLUME_TYPE pluginType;
        switch (type) {
            case MAGNETIC:
                pluginType = Constants.EC2_VOLUME_TYPE.MAGNETIC;
                break;
            case GENERAL_PURPOSE2_SSD:
                pluginType = Constants.EC2_VOLUME_TYPE.GP2_SSD;
                break;
            case GENERAL_PURPOSE3_SSD:
                pluginType = Constants.EC2_VOLUME_TYPE.GP3_SSD;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported temporary volume type: " + type);
        }
        return pluginType;
    }

    /////////////////
    /// Miscellaneous

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Returns DATA_TRANSFER for every job type passed.
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
