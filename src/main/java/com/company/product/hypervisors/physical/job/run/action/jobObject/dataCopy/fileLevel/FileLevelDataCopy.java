/*
 * Runs the data-copy step of a file-level backup for one physical machine job object, by building
 * a plugin job request and passing it to the inherited data-copy call. run checks the job type,
 * then runInternal builds the request through createDataCopyRequest and preparePluginCall, runs
 * it, and repeats both once when savepoint corruption handling reports a hit. preparePluginCall
 * turns the job object's selected folders into OS-specific paths and a per-volume folder map, and
 * resolves transporters, credentials, encryption info and serialized savepoint metadata. It also
 * attaches listeners for progress, custom state, volatile objects, events, locks and savepoint
 * metadata. After an ok or stopped result, run hands the response to the target analysis, and
 * closeLastPluginCall stamps the resolved target backup object on the last plugin job before the
 * inherited close.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.fileLevel;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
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
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelMetadata;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobVolatileObjectListener;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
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
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance, so runCount belongs to a single
 * instance.
 */
@Component("FileLevelDataCopy")
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class FileLevelDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "FileLevelDataCopy";
    /**
     * run passes this set to assertSupportedJob, and it holds FILE_LEVEL alone.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.FILE_LEVEL
    );

    @Autowired
    private PhysicalMachineService physicalMachineService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Counts calls to run on this instance; the finally block raises it whether the call returned
     * ok, failed or threw.
     */
    private int runCount = 0;

    /**
     * Any Throwable, including one from the type check, the data copy or the target analysis, is
     * reported to alerter and turned into a failed response marked retryable, so this method does
     * not throw.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Both ok and stopped results go to analyzeBackupObjectTarget, which receives
            // response.isStopped() to tell them apart; a failed response skips the analysis
            // entirely.
            if(response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The execution is read by the parent context's id only to supply its schedule
                // name to the analysis.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(),
                        response.isStopped(),
                        null,
                        jobObjectRunContext.getJobExecutionStep(),
                        (FileLevelBackupJob)getLastPluginJob(),
                        jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext),
                        getTargetStorageVid(jobObjectRunContext)
                );
            }
            // Only an ok run reports a DIFF_TRACKING change to the listener; a stopped run does
            // not.
            if(response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            runCount ++;
        }
    }

    /**
     * Both weights are fixed constants; the context argument is not consulted.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.FILE_LEVEL_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.FILE_LEVEL_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * The request is built again before each call rather than reused, so a second attempt picks up
     * whatever failure reason getLastFailureReason returns after the first run.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // detectBackup is given the first response; when it returns true, the request is rebuilt
        // and run exactly once more, and that second response is returned without a further check.
        if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)) {
            request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
            response = runDataCopyCall(request);
        }
        return response;
    }

    /**
     * Gathers the per-object action states from the context and builds the plugin request, then
     * wraps it with the source info, the plugin JobService and the context.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext, ExtendedCallResult.REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener) throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        // The transporter selection and backup mode states are dereferenced without a null check,
        // so both must already be stored on the context; the bandwidth state is optional, and when
        // it is absent a null limit is passed.
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin JobService is picked by the source info's hypervisor type, from the holder
        // stored on the parent context.
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The start time is taken from the parent run context's statistics.
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        // preparePluginCall runs inside the closure given to gr.readAndReturn, and the values it
        // needs are captured as final locals above.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(
                new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), executionStartTime, jobObjectRunListener, jobObjectRunContext, backupModeResponse.isFullBackup(), backupModeResponse.getFullBackupMode(), bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                    }
                }
        );

        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * Before the inherited close, refreshes the last plugin job's target: when the source object
     * has a target vid that resolves to a backup object, that object's uuid and name replace the
     * target set at request time, which was null if no target was found then.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if(pluginJob != null) {
            // reattach returns the instance used from here on, and when a plugin job exists, that
            // instance rather than the argument is what gets passed to super.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((FileLevelBackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the FileLevelBackupJob and its listeners from the job object, execution, chosen
     * transporters and backup mode. It throws FeatureNotSupportedException for a source type other
     * than LINUX or WINDOWS, and wraps any encryption setup failure in a plain Exception.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime, JobObjectRunListener jobObjectRunListener, JobObjectRunContext jobObjectRunContext, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, @N Long bandwidthLimit) throws Exception {
        // Both entities are replaced by the results of reattach before any of their associations
        // are read.
        jobObject = gr.reattach(jobObject);

        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        FileLevelBackupJob pluginJob = new FileLevelBackupJob();
        // getExisting is used and its result cast to PhysicalMachine, so the source vid must
        // resolve to a physical machine.
        PhysicalMachine sourceItem = (PhysicalMachine)InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        PhysicalDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        // May be null; the source proxy info conversion below checks for null before converting.
        TransporterHost sourceProxyTransporter = PhysicalUtils.getProxyTransporter(gr, sourceDi);
        List<String> sourceFolders = new ArrayList<>();
        // Each selected folder becomes an OS-specific path with a trailing separator. Linux wraps
        // it in slashes, so home/user becomes /home/user/. Windows appends a backslash, turns
        // forward slashes into backslashes and collapses each non-overlapping pair of backslashes
        // into one, so C:/Data becomes C:\Data\, and an input already ending in a backslash,
        // C:\Data\, does not end up with two.
        for(JobObjectComponentMapping cm : jobObject.getComponentMappings()) {
            String folder = cm.getSourceIdentifier();
            switch (sourceDi.getType()) {
                case LINUX:
                    folder = "/" + folder + "/";
                    break;
                case WINDOWS:
                    folder = folder + "\\";
                    folder = folder.replace("/", "\\");
                    folder = folder.replace("\\\\", "\\");
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported type: " + sourceDi.getType());
            }
            sourceFolders.add(folder);
        }
        // The source transporter info carries the discovery item's credentials and SSH port, built
        // by toPhysicalPluginType rather than by the generic converter used for the other
        // transporters.
        PhysicalTransporterHostInfo info = toPhysicalPluginType(sourceTransporter, sourceDi);
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(targetTransporter) : null;
        TransporterHostInfo sourceProxyTransporterInfo = sourceProxyTransporter != null ? PluginDtoHelperService.toPluginType(sourceProxyTransporter) : null;
        TransporterHostProxyInfo transporterHostProxyInfo = PhysicalUtils.toTransporterHostProxyInfo(sourceProxyTransporter);
        // The target proxy comes from the target transporter's deployment info, and is skipped
        // along with it when there is no target transporter.
        TransporterHost targetProxyTransporter = targetTransporter != null ? targetTransporter.getProxyTransporterFromDeploymentInfo(gr) : null;
        TransporterHostInfo targetProxyTransporterInfo = targetProxyTransporter != null ? PluginDtoHelperService.toPluginType(targetProxyTransporter) : null;
        // getExisting is used, so the target storage vid from the context must resolve; the same
        // vid goes to the target analysis in run and, as a vid, to the event listener below.
        BackupRepository targetStorage = (BackupRepository)InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);
        Map<String, Boolean> diskMapping = null;
        // Folder-to-volume mapping built from the source machine's disks, as done by
        // createVolumeMappingForFileLevel.
        Map<String, VolumeMappingInfo> volumeMapping = createVolumeMappingForFileLevel(jobObject, sourceItem);
        // The job start is shifted into the job's own timezone, and that value serves both as the
        // plugin's start date and, formatted in English, as its display string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Falls back to 1024 when the setting gives no value; the result goes to the plugin as the
        // snapshot size.
        Integer lvmSnapshotAllocationSize = settingsService.getIntegerValue("system.job.run.physical.lvm.snapshot.allocation.size", 1024);
        JobOptions jobOptions = job.getJobOptions();
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // The acceleration mode also depends on whether the target repository has compression
        // enabled.
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());
        JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs both a job-level mode other than NONE and the flag on this
        // job object. Errors are ignored only under VSS_IGNORE_ERRORS, and never when app-aware
        // processing is off.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
        // With no credential vid, a null credential is passed to the conversion along with the
        // machine's IP addresses.
        Credential credential = jobObject.getCredentialVid() == null ? null : (Credential)InventoryUtils.get(gr, jobObject.getCredentialVid());
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);
        // getTarget may return null, in which case the target object and the last savepoint uuid
        // sent to the plugin are null.
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();
        // Without backup encryption, this empty instance is sent as is rather than null.
        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // Only an active full backup counts here; a synthetic full or an incremental run reuses
        // existing encryption info below.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        // A null per-task folder count falls back to the default, and the result goes to
        // setDisksToProcess.
        int limitConcurrentTaskToFolders = jobOptions.getFoldersPerConcurrentTask() == null ?
                JobConstants.DEFAULT_CONCURRENT_FOLDERS_TO_PROCESS : jobOptions.getFoldersPerConcurrentTask();
        // The encryption info is set on the metadata request inside this block, before
        // createFileLevelMetadata serializes that request further down, so the order of these
        // steps decides whether the savepoint metadata carries it.
        if (jobOptions.isUseBackupEncryption()) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                //Reuse the encryption info of the last savepoint unless this is an active full backup
                if (!isFullActive) {
                    // The last savepoint of the existing target backup object supplies the info to
                    // reuse, so this branch needs the job object's target vid to resolve.
                    BackupObject sourceBackupObject = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    // The password id on the job object wins; the job options id is used only when
                    // the object has none.
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }
                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);
                    //Synthetic full backups also refresh the KMS info of the encryption info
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
        // Each call builds a new plugin job with a random UUID, so the repeat in runInternal sends
        // a job with a different id.
        pluginJob
            .setName(job.getName())
            .setUuid(UUID.randomUUID().toString())
            .setJobStartDate(jobStart)
            .setSourceTransporter(info)
            .setTargetTransporter(targetTransporterInfo)
            .setProxyTransporter(sourceProxyTransporterInfo)
            .setTargetProxyTransporter(targetProxyTransporterInfo)
            .setTransporterHostProxyInfo(transporterHostProxyInfo)
            .setTargetBackupRepository(targetBackupRepository)
            .setTargetBackupObject((targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName())))
            .setSourcePm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
            .setDiskMapping(null)
            .setVolumeMapping(volumeMapping)
            .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
            .setUseAppAwareProcessing(useAppAware)
            .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
            .setNetworkAccelerationMode(networkAccelerationMode)
            .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
            .setFullBackup(fullBackup)
            .setFullBackupMode(fullBackupMode)
            .setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses()))
            .setBandwidthLimit(bandwidthLimit)
            .setDiffTrackingMode(diffTrackingMode)
            .setEncryptData(useEncryption)
            .setProfilingEnabled(jobOptions.isProfilingEnabled())
            .setBlockSize(blockSize)
            .setDisksToProcess(limitConcurrentTaskToFolders)
            .setSourceFolders(sourceFolders)
            .setSnapshotSize(lvmSnapshotAllocationSize)
            .setProfilingEnabled(jobOptions.isProfilingEnabled())
            .setSourceFileLevelMetadata(createFileLevelMetadata(sourceVmMetadataRequest))
            .setTimestampFormat(LocaleUtils.getTimestampFormat10())
            .setBackupEncryptionInfo(backupEncryptionInfo)
            .setHostInfoResponse(this.physicalMachineService.getHostInfo(sourceItem))
            .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());
        // The job object's stored custom state is copied onto the plugin job, and the custom state
        // listener below is bound to the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());
        // One account info instance is shared by every listener and the lock service built here.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject , accountInfo);
        PhysicalJobVolatileObjectListener vol = new PhysicalJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, activity);
        PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(targetStorage));
        // Locks taken through this service are owned by the job and tagged with the backup-job-run
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        // The job type passed here is resolved from the FILE_LEVEL type name.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter,integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.FILE_LEVEL.toString()));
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
     * Copies the savepoint metadata fields, including any encryption info set earlier, into a
     * FileLevelMetadata, serializes it as JSON with the shared Gson instance and returns the UTF-8
     * bytes. Any failure is reported and yields null, so the plugin job then gets null source
     * metadata instead of an exception.
     */
    private byte[] createFileLevelMetadata(CreateSavepointMetadataRequest metadataRequest) {
        try {
            FileLevelMetadata metadata = new FileLevelMetadata()
                .setJobName(metadataRequest.getJobName())
                .setJobUuid(metadataRequest.getJobUuid())
                .setJobScheduleName(metadataRequest.getJobScheduleName())
                .setUseJobRetention(metadataRequest.getUseJobRetention())
                .setExpired(metadataRequest.getExpired())
                .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, metadataRequest.getProtectedPolicy()))
                .setBackupEncryptionInfo(metadataRequest.getBackupEncryptionInfo())
            ;
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Maps volume identifiers to each volume's path, snapshot and cluster flags, disk ids and
     * selected folders, keeping only volumes that support snapshot reads and hold at least one
     * selected folder. Once a volume is in the map, later disks only add their id to it. On Linux,
     * a folder belongs to a volume when getMountedOn returns a non-empty mount point; on other OS
     * types, when its drive letter matches the one in the volume name.
     */
    public Map<String, VolumeMappingInfo> createVolumeMappingForFileLevel(SourceObject sourceObject, VirtualMachine sourceVm) throws PhysicalDiscoveryServiceException {
        Map<String, VolumeMappingInfo> resultingMapping = new HashMap<>(4);
        for (VmVirtualDisk disk : sourceVm.getVirtualDisks()) {
            String diskIdentifier = disk.getDiskIdentifier();
            // Per-disk map from volume name to folder map, recreated for every disk; on the
            // non-Linux path its key is the drive letter.
            Map<String, HashMap<String, String>> foldersOfVolume = new HashMap<>(4);
            for (Volume volume : disk.getVolumes()) {
                if (volume.getSnapshotReadSupport()) {
                    String volumeIdentifier = volume.getVolumeIdentifier();
                    String volumeName = volume.getName();
                    if (resultingMapping.containsKey(volumeIdentifier)) {
                        VolumeMappingInfo mappingInfo = resultingMapping.get(volumeIdentifier);
                        mappingInfo.addDiskId(diskIdentifier);
                    } else {
                        HashMap<String, String> folders = new HashMap<>(4);
                        if (sourceVm.getOsType().equals(VirtualMachine.OS_TYPE.LINUX)) {
                            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                                String folder = cm.getSourceIdentifier();
                                // For example, mount point /home and folder home/user map
                                // /home/user to /user, while mount point / keeps /home/user
                                // unchanged. replaceFirst treats the mount point as a regular
                                // expression and removes its first match.
                                String mountedOn = physicalMachineService.getMountedOn((PhysicalMachine) sourceVm, folder, volume.getName());
                                if (mountedOn.length() > 0) {
                                    String folderPath = "/" + cm.getSourceIdentifier();
                                    String fixedFolderPath = mountedOn.equals("/") ? folderPath : folderPath.replaceFirst(mountedOn, "");
                                    folders.put(folderPath,fixedFolderPath);
                                }

                            }
                        } else {
                            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                                String folderPath = "";
                                String fixedFolderPath = "";
                                // For source C:\Data the drive letter is C, and a volume named
                                // Local Disk (C:) also yields C, so C:\Data maps to \Data, with
                                // substring(2) cutting off the drive letter and colon.
                                String driveLetter = cm.getSourceIdentifier().split(":")[0];
                                // volumeName is overwritten here with the drive letter, which
                                // becomes the key in foldersOfVolume and the text checked by
                                // contains below.
                                volumeName = getDriveLetterFromVolumeName(volume.getName());
                                if (!volumeName.equals(driveLetter)) continue;
                                folderPath = cm.getSourceIdentifier();
                                fixedFolderPath = folderPath.substring(2);
                                folders.put(folderPath, fixedFolderPath);
                            }
                        }
                        foldersOfVolume.put(volumeName, folders);
                        // On Linux volumeName is still the volume's own name, so the contains
                        // check holds and only the folder count decides; on the other path it
                        // checks that the drive letter appears in the name.
                        if (volume.getName().contains(volumeName) && folders.size() > 0) {
                            // The folder map stored is the one just built for this volume, and the
                            // snapshot flag passed is true on this path, since only
                            // snapshot-readable volumes get here.
                            VolumeMappingInfo mappingInfo = new VolumeMappingInfo(volumeIdentifier, volume.getVolumePath(), true, volume.getSnapshotReadSupport(), disk.isClusterDisk(), foldersOfVolume.get(volumeName));
                            mappingInfo.addDiskId(diskIdentifier);
                            resultingMapping.put(volumeIdentifier, mappingInfo);
                        }
                    }
                }
            }
        }
        return resultingMapping;
    }

    /**
     * Takes the text between the last opening parenthesis and the final character, then keeps what
     * precedes the first colon, so Local Disk (D:) gives D. A name with no parenthesis starts at
     * index 0, so Data gives Dat.
     */
    private String getDriveLetterFromVolumeName(String volumeName) {
        return volumeName.substring(volumeName.lastIndexOf('(') + 1,volumeName.length() -1).split(":")[0];
    }

    /**
     * Builds the source transporter info with the credentials of the machine's discovery item. A
     * password credential sends the username and password; a private-key credential sends the
     * username, the key as a char array and the key password. All other fields are the same in
     * both branches.
     */
    private PhysicalTransporterHostInfo toPhysicalPluginType(TransporterHost transporterHost, PhysicalDiscoveryItem discoveryItem) throws Exception {
        Credential credential = this.physicalDiscoveryItemService.getCredentials(discoveryItem);
        PhysicalTransporterHostInfo physicalTransporterHostInfo;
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
                    Boolean.valueOf(transporterHost.getIsProxyTransporter()).booleanValue(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort()
            );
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
                    Boolean.valueOf(transporterHost.getIsProxyTransporter()).booleanValue(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort()
            );
        }
        // When the transporter has a proxy in its deployment info, that proxy's info is attached
        // to the result; otherwise none is set.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if(proxytrans!=null){
            physicalTransporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
        return physicalTransporterHostInfo;
    }
}
