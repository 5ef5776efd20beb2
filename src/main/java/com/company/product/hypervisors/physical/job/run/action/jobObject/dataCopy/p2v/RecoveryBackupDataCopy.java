/*
 * Restores a physical-system backup object into a VMware virtual machine as the data-copy step of
 * a RECOVERY_VMS job. run checks the job and source types, gathers transporters, bandwidth and a
 * disk count from the run contexts, then builds an ExecuteJobRequest in preparePluginCall and
 * passes it to runDataCopyCall. When the plugin call ends OK or stopped, analyzeTargetObject
 * accounts the recovered VM through VMware discovery and records it as the job object's target.
 * Two instance fields, a transporter-error flag and a run counter, carry over between calls to run
 * on the same prototype instance and feed the next call's disk count.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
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
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovery backup of physical system
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryBackupDataCopy extends AbstractDataCopyPhysical {
    public static final String BEAN_NAME = "PhysicalToVmwareRecoveryBackupDataCopy";

    /**
     * Chooses the savepoint to restore from in preparePluginCall, from the job object's savepoint
     * VID and the source backup object.
     */
    @Autowired
    private SavepointService savepointService;
    /**
     * The qualifier selects the physical-to-VMware resolver; it drives the disk and NIC mappings
     * and resolves the storage for the target VM's configuration file.
     */
    @Autowired
    @Qualifier("PhysicalToVmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;
    /**
     * Finds the transporter VM and host for the target transporter in the target discovery item;
     * only called when a target transporter was selected.
     */
    @Autowired
    protected VmwareTransporterVmResolver vmwareTransporterVmResolver;
    @Autowired
    protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    /**
     * Used after a finished recovery to account the recovered VM so it can become the job object's
     * target.
     */
    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;
    /**
     * Holds whether the previous call to run ended with a GENERIC_TRANSPORTER_ERROR reason; false
     * before the first call, overwritten after every plugin call that returns a response.
     */
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Number of earlier calls to run on this instance; it is incremented in a finally block, so
     * failed calls count too, and the first call sees 0.
     */
    private int runCount = 0;

    /**
     * The only job type run accepts; assertSupportedJob checks it before any other work.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.RECOVERY_VMS);

    /**
     * The only source object type run accepts, checked right after the job type.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The outer try exists only for its finally, so runCount grows whether the inner block
        // returns a response or a failure.
        try {
            try {
                JobRunContext jobRunContext = request.getParentContext();
                JobObjectRunContext jobObjectRunContext = request.getContext();
                Job job = jobObjectRunContext.getJob();
                assertSupportedJob(job, SUPPORTED_JOB_TYPE);

                // The source object is cast to JobObject before its type is asserted, so a source
                // of another class fails with a cast error inside the inner try.
                JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
                assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

                // The job-level start time, later converted to the job's timezone in
                // preparePluginCall for the plugin job's start date.
                DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
                final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

                // Transporter selection made by an earlier step; run reads its source and target
                // transporters and its allocated load from here.
                final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(
                        SelectAndLockTransportersResponse.class);

                SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
                // The plugin job service is chosen by the hypervisor type of the backup object
                // being restored.
                BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                final JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

                final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
                // The disk count depends on the last run's transporter error flag, the allocated
                // load and how many runs came before, so a repeated call on the same instance can
                // ask the plugin to process a different number of disks.
                final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered,
                        detectionResponse.getAllocatedLoad(), runCount);

                // No bandwidth state means a null limit is passed to the plugin job; otherwise the
                // state's limit is used.
                final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

                // preparePluginCall runs inside the closure given to gr.readAndReturn, and its
                // result comes back through the generic T, which is why the cast is unchecked;
                // every local the closure uses is effectively final, as Java requires.
                ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(),
                                detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess, request.getJobObjectRunListener(),
                                bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                    }
                });

                // Bundles the source info, the prepared plugin request, the plugin service and the
                // job object context for the shared data-copy call.
                RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                        .setSrcInfo(srcInfo)
                        .setPluginRequest(pluginJobRequest)
                        .setPluginJobService(pluginJobService)
                        .setContext(jobObjectRunContext);

                final RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
                // Recorded for the next call to run, where it feeds determineProcessedDiskCount.
                genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(
                        ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

                RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

                // Target analysis runs for OK and stopped results only; a stopped plugin may still
                // have created a VM, which analyzeTargetObject then accounts.
                if (response.isOk() || response.isStopped()) {
                    analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
                }

                return response;
            } catch (Throwable t) {
                // from this call the exception is handled so it should be processed here!!!
                alerter.error(t);
                // Any Throwable, including one from analyzeTargetObject, becomes a failed
                // response; it is retryable unless it is a JobActionException whose isCanRetry is
                // false, such as the missing-password case in preparePluginCall.
                return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException)
                        || ((JobActionException) t).isCanRetry());
            }
        } finally {
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight of the main run phase, independent of the job object.
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight of the post-run phase, independent of the job object.
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // With no plugin job from a previous call, nothing is added and the superclass closes the
        // call alone.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The source object is reattached before its target VID is read, and the reattached
            // instance is the one handed to the superclass.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // A target VID that no longer resolves to a VM leaves the plugin job's target VM
                // as it was; the cast relies on the last plugin job being the
                // PhysicalToVmwareBackupRecoveryJob built in preparePluginCall.
                if (vm != null) {
                    ((PhysicalToVmwareBackupRecoveryJob) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(),
                            vm.getName()));
                }
            }
        }

        // Runs in every case, after the target VM, when found, has been attached to the plugin
        // job.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Prepare request for the plugin job call
     *
     * @param jobObject            source backup object
     * @param sourceTransporter    selected source transporter for job action
     * @param targetTransporter    selected target transporter for job action
     * @param bandwidthLimit       bandwidth limit for current hypervisor
     * @return request
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter,
            DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit) throws Exception {
        // Both entities are reattached here because the method reads their relations, such as the
        // job, savepoint and folder.
        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);

        Job job = jobObject.getJob();
        PhysicalToVmwareBackupRecoveryJob pluginJob = new PhysicalToVmwareBackupRecoveryJob();
        
        BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // The target LU VID is split into type and id so the LU can be loaded; the LU must
        // implement DiscoveryItemAware with a VMware discovery item, or the casts below fail.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = (Identifiable) InventoryUtils.getExisting(gr, targetLuInfo);
        // The target VM may not exist yet; a null here sends no target VM to the plugin job.
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        ResolveTransporterVmResponse targetTransporterVmResponse = null;
        // Without a target transporter both targetTransporterVmResponse and targetTransporterInfo
        // stay null; the second check relies on the first having resolved the response under the
        // same condition.
        if (targetTransporter != null) {
            targetTransporterVmResponse = vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter);
        }
        VmwareTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter,
                    targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }
        // Describes the target LU and its discovery item in plugin form for the plugin job's
        // target host.
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        // A job object without a savepoint VID yields null here, and a null savepoint id is passed
        // on to selectSavepoint.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint((spInfo == null ? null : spInfo.getTwo()),
                sourceItem, false);

        // The disk mapping comes from the chosen savepoint and the mapping resolver, then is
        // turned into DiskMappingInfo entries for the plugin's mapping info.
        Map<String, String> vdiskMapping =
                dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult,
                        mappingResolver);
        List<DiskMappingInfo> listDisk = createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject);

        // The NIC mapping is taken from the same savepoint selection as the disks, so both
        // describe one restore point.
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult,
                mappingResolver);

        // The repository the savepoint's data is read from; it also supplies the repository VID
        // for the plugin event listener.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();
        // The target VM name follows the job's naming type, combining the source backup name and
        // the job object's target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                jobObject.getTargetName());

        // The initial VM annotation is a localized template filled with the application name and a
        // date in timestamp format 10.
        String annotation = Lang.get("physical.services.job.execution.annotation", BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // With no target folder the folder MOR id stays null in the mapping info.
        String folderMorId = null;
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, listDisk, vnicMapping);

        // Converts the job option's transporter mode to the plugin's TRANSPORT_MODE enum.
        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Only FORCE_THIN enables thin conversion; any other mode, including null, gives false
        // because equals is called on the constant.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

        // multiple channels processing is skipped when the target has a proxy transporter
        boolean isSkipForDirectConnect = targetDi.hasProxyTransporter();

        // The start time is moved to the job's timezone once and reused both as the start date
        // and, formatted in English, as its string form.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(),
                jobOptions.getEncryptionPasswordId());
        // An encrypted backup that still needs a password raises an EventBecr002 alarm and stops
        // the preparation with a JobActionException, so the plugin job is never sent.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));

            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is checked only when the backup is encrypted.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Each preparation gets a new random UUID; multiple-channel processing is on only when the
        // target has no proxy transporter and the job option is true, with a null option read as
        // false.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setNumberOfCpus(jobObject.getNumberOfCpus())
                .setNumberOfCores(jobObject.getNumberOfCores())
                .setMemorySize(jobObject.getMemorySize())
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setEnabledMultipleChannelsProcessing(!isSkipForDirectConnect && ObjectUtils.firstNonNull(jobOptions.getEnabledMultipleChannelsProcessing(),
                        Boolean.FALSE).booleanValue())
                .setChannelsPerDisk(jobOptions.getChannelsPerDisk())
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The job object's saved custom state is handed to the plugin, and
        // JobCustomStateListenerImpl receives the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // One system account is shared by all listeners and the lock service built below.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Progress is reported under the source backup name and the target VM name, and passed to
        // the job object run listener from run.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName,
                accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        // The target transporter's discovery item is passed only when a target transporter VM was
        // resolved; otherwise null.
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                null, targetDi, null, targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        // Events are tagged with the job execution source and carry job, execution, job object,
        // both transporters and the source repository VID.
        PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter,
                InventoryTypeService.toVid(backupRepository), null);
        // Locks taken by the plugin are owned by the job and use the REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        // The stop listener comes from the superclass, so a stop request reaches the plugin job
        // built here.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Accounts the VM recovered by the plugin and sets it as the target of the job object
     *
     * @throws JobRunnerException when no recovered VM is available
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo,
            boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Any last state other than a finished backup recovery, including none, leaves the job
        // object unchanged and reports no error.
        if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        }
        final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        // A finished state without a recovered VM id is accepted only for a stopped run; otherwise
        // the no.vm2 error names the source.
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                // stopped job can end without VM in this case
                return;
            }
            throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm2",
                    srcInfo.getName()));
        }
        // Reattached before any write, since the job object is updated and saved below.
        jobObject = gr.reattach(jobObject);
        
        try {
            // Despite its name this holds the target LU VID; the closure loads the LU from it to
            // get the datacenter.
            final String targetVid = jobObject.getTargetLuVid();

            // The account request pairs the recovered VM's MOR id with the target LU's datacenter,
            // so the LU must also be DatacenterAware.
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils
                            .getExisting(gr, targetVid);

                    String morId = finishedJob.getRecoveredVmIdentifier();
                    return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });
            AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
            VirtualMachine vm = accountResponse.getVm();
            // When discovery returns no VM the target VID is left as it was; an earlier target VID
            // on the job object still lets the check below pass.
            if (vm != null) {
                vm = gr.reattach(vm);
                jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                gr.save(jobObject);
            }
        } catch (Throwable t) {
            // Any failure while accounting the VM or saving the job object is wrapped in a
            // JobRunnerException.
            throw new JobRunnerException(t);
        }
        // A target VID that is still null after accounting means no recovered VM could be
        // recorded, which fails with the no.vm1 error.
        if (jobObject.getTargetVid() != null) {
            try {
                final JobObject finalJobObject = jobObject;
                // jobObject is reassigned above, so a final copy is needed for the lambda; pending
                // edit changes are applied on a freshly reattached instance and saved.
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm1",
                    srcInfo.getName()));
        }
    }
}
