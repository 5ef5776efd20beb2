/*
 * Runs the data-copy step that restores one virtual machine from a backup into a vCloud target
 * during a VM recovery job. run checks the job and source types, skips vApp backups, and works out
 * the disk count from the previous attempt's transporter error and the run count. It then has
 * preparePluginCall assemble a BackupRecoveryJobImpl with transporters, savepoint, disk and NIC
 * mappings, encryption and options, plus its listeners. The request goes to runDataCopyCall, and
 * on an ok or stopped result analyzeTargetObject stores the recovered VM identifier in the
 * job-level VcloudRecoveryActionState, keyed by source VID. closeLastPluginCall writes the target
 * VM onto the last plugin job before the base class closes it, and two instance fields carry state
 * from one run to the next.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vcloud.job.run.action.listener.VcloudJobPluginEventListener;
import com.company.product.hypervisors.vcloud.job.run.action.listener.VcloudJobVolatileObjectListener;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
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
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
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
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.HashMap;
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
 * Prototype scope makes the Spring container create a new instance on each lookup, so
 * genericTransporterErrorEncountered and runCount belong to one instance and persist across its
 * repeated run calls without being shared with other instances.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryBackupDataCopy extends AbstractDataCopyVcloud {

    /**
     * BEAN_NAME for this action.
     */
    public static final String BEAN_NAME = "VcloudRecoveryBackupDataCopy";
    /**
     * Supported {@link Job}-s.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * Supported source object types.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Used by preparePluginCall to select the savepoint to restore from; that selection also
     * supplies the metadata read for child-object NIC mappings.
     */
    @Autowired
    private SavepointService savepointService;
    /**
     * Supplies disk, NIC and config-file storage mappings for the target; the qualifier binds the
     * bean registered under the vCloud recovery resolver name.
     */
    @Autowired
    @Qualifier("VcloudRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * To determine if transporter error occurred.
     */
    private boolean genericTransporterErrorEncountered = false;

    /**
     * Number of runs of this action.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Any Throwable from the steps below ends in the catch block as a failed response instead
        // of propagating. This includes a ClassCastException from an unexpected inventory type and
        // a JobRunnerException raised by analyzeTargetObject.
        try {
            // Get values from context etc.
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Both checks run before any inventory lookup, so whatever they raise reaches the
            // catch block before any work starts.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // The transporter selection result supplies both the allocated load used for the disk
            // count and the source and target transporters passed into the plugin call.
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // vApp backup objects return skipped before any plugin service is chosen or any disk
            // count computed, though runCount still increases in the finally block.
            if (BackupObject.SOURCE_TYPE.VCLOUD_VAPP == sourceItem.getSourceType()) {
                //vApp backups are not processed by this action
                return RunJobObjectActionResponse.skipped();
            }

            // The plugin job service is chosen by the hypervisor type recorded on the backup
            // object.
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            // The disk count depends on whether the previous run of this instance hit a generic
            // transporter error, on the allocated load and on how many runs came before. On the
            // first run the two fields still hold their initial values, false and 0.
            int disksToProcess = sourceItem.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP ? 0
                    : dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered,
                    detectionResponse.getAllocatedLoad(), runCount);

            // Prepare plugin call - reattach all things to session
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            // preparePluginCall runs inside the readAndReturn closure, and its result comes back
            // through the closure's generic return type. The closure captures the effectively
            // final locals above, and a missing bandwidth allocation state becomes a null limit
            // rather than an error.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(sourceObject, jobExecution, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess, request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            // Invoke run call
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);

            // Executes the prepared plugin job; the response drives both the retry state kept on
            // this instance and the action result returned below.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            // The flag is overwritten after every call that returns, so it reflects only the most
            // recent attempt. An exception thrown before this line leaves the previous value in
            // place for the next run.
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            //record the identifier of the recovered VM for the source object
            if (response.isOk() || response.isStopped()) {
                // A failed response skips this analysis. A stopped response still records a
                // recovered VM identifier if the plugin reported one, but never raises the
                // missing-VM error.
                analyzeTargetObject(runDataCopyResponse, sourceObject, srcInfo, response.isStopped(), request);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // canRetry is false only for a JobActionException whose isCanRetry is false. Any other
            // Throwable, such as the JobRunnerException from analyzeTargetObject or a
            // ClassCastException, is marked retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // Because the counter is incremented in finally, skipped, failed and successful runs
            // all count. A run after a vApp skip or an exception therefore still sees a higher
            // runCount.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Both weights are fixed constants and do not depend on the context passed in.
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Before the base class closes the last plugin call, the target VM currently recorded for the
     * source object is copied onto that plugin job. The closed job then names the VM even when
     * preparePluginCall had no target VM to set.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        // Nothing is copied when there is no last plugin job, when the source object has no target
        // VID, or when that VID no longer resolves to a VirtualMachine; the base call still runs
        // in each case.
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // The cast below requires the last plugin job to be a BackupRecoveryJobImpl.
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }


    /**
     * Prepare {@link ExecuteJobRequest} call, and fill all listeners/'services/etc.
     *
     * @param sourceObject            source object to use
     * @param jobExecution            job execution to use
     * @param sourceTransporter       source transporter to use
     * @param targetTransporter       target transporter to use
     * @param startTime               current execution start time
     * @param disksToProcess          disks to process by run
     * @param jobObjectRunListener    listener for job
     * @param bandwidthLimit          banwidth limit for this job.
     * @return {@link ExecuteJobRequest} to execute to plugin
     * @throws SavepointServiceException if savepoint selector call fails
     * @throws JobRunnerException        if job Runner exception occurs
     * @throws JobActionException        if job execution exception occurs
     */
    private ExecuteJobRequest preparePluginCall(

            SourceObject sourceObject,
            JobExecution jobExecution,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter,
            DateTime startTime,
            int disksToProcess,
            JobObjectRunListener jobObjectRunListener,
            @N Long bandwidthLimit) throws SavepointServiceException, JobRunnerException, JobActionException {
        // sourceObject and jobExecution are replaced by what gr.reattach returns before any of
        // their relations are read. Every later use in this method, including the listeners,
        // refers to those returned instances.
        sourceObject = gr.reattach(sourceObject);
        Job job = sourceObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        // Prepare plugin call params
        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();

        // Prepare data structures for plugin call
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The target VID is split into a type and id pair. targetLu must exist, while the target
        // VM is looked up with get, so a null VM leaves setTargetVm empty.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(sourceObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        // targetLu must implement DiscoveryItemAware, and its discovery item must be a
        // VcloudDiscoveryItem. Otherwise the casts throw ClassCastException, which run turns into
        // a retryable failure.
        VcloudDiscoveryItem targetDi = (VcloudDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        // The target transporter is optional. When it is null, VM resolution is skipped and both
        // the response and targetTransporterInfo stay null, giving a null target transporter on
        // the plugin job and a null transporter discovery item for the volatile object listener.
        ResolveTransporterVmResponse targetTransporterVmResponse = targetTransporter != null
                ? vcloudTransporterVmResolver.resolveTransporterVm(targetTransporter) : null;
        VcloudTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = VcloudPluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(),
                    targetTransporterVmResponse.getVirtualMachine());
        }
        TargetHostInfo targetHostInfo = VcloudPluginDtoHelperService.toPluginType(targetLu, targetDi);

        // Select savepoint
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
        // A source object without a savepoint VID yields a null pair, so a null savepoint id is
        // passed on to selectSavepoint.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // Add custom disk and NIC mappings
        Map<String/*source disk id*/, String/*target disk id*/> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, sourceObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String/*source nicIdentifier*/, String/*target networkName or VcloudDirectorConstants.NETWORK_NONE*/> vnicMapping;
        // Child job objects take their NIC mapping from the network names stored in the selected
        // savepoint's metadata. Other source objects get theirs from the processing service and
        // the mapping resolver.
        if (sourceObject instanceof ChildJobObject) {
            vnicMapping = createTargetNetworkMapFromMetadata(spSelectionResult);
        } else {
            vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(sourceObject, spSelectionResult, mappingResolver);
        }

        // Resolve recovery repository and options
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
        JobOptions jobOptions = job.getJobOptions();
        // The VM name is built from the job type, the naming option, the backup object name and
        // the source object's target name. It is reused by the progress and event listeners, so
        // progress and events report the same name as the plugin job.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                sourceObject.getTargetName());
        String annotation = Lang.get("vcloud.services.job.execution.annotation", BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        //resolve target storage for the configuration files
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(sourceObject);
        // Bundles the config-file storage resolved for this source object with the disk and NIC
        // maps built above.
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, null, vdiskMapping, vnicMapping);
        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Only FORCE_THIN converts disks to thin. Any other thin-disk mode, or a null mode, gives
        // false because equals is called on the constant.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        // The start time is shifted into the job's resolved time zone. It is used both as the
        // start date and, formatted in English, as the formatted start date on the plugin job.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // An encrypted savepoint that still needs a password raises EventBecr002 and throws before
        // anything is sent to the plugin, so no data copy starts.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is checked only when the savepoint uses backup encryption.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
        // Set everything to plugin job
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo);
        // Custom state stored on the source object is handed to the plugin job, and the
        // custom-state listener below is bound to that same source object. The chain above assigns
        // a new random UUID on each call, so every run, including a retry, submits a plugin job
        // with a different identifier.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // Prepare listeners
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // All listeners and the lock service share the system account info created just above.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo,
                jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo);
        // Receives the target discovery item, plus the target transporter VM's discovery item when
        // a target transporter was resolved, otherwise null.
        VcloudJobVolatileObjectListener vol = new VcloudJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                null, targetDi, null, targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        // The event listener is tied to this job execution and source object, and carries the VID
        // of the backup repository the restore reads from.
        PluginEventListener jel = new VcloudJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, sourceObject, sourceTransporter, targetTransporter, targetVmName,
                InventoryTypeService.toVid(backupRepository), null);
        // Locks requested through this service are owned by the job and tagged with the
        // REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        // The stop listener comes from the base class; every other listener is built fresh on each
        // call.
        return new ExecuteJobRequest().setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Check target object, and analyze source MOR and target ID in this case.
     *
     * @param runDataCopyResponse run data copy response
     * @param sourceObject        source object
     * @param srcInfo             source info
     * @param wasStopped          was job completed or stopped by user.
     * @param request             job action request
     * @throws JobRunnerException if job runner exception occurs
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject,
                                     SourceObjectInfo srcInfo, boolean wasStopped,
                                     RunJobObjectActionRequest request) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Only a BackupRecoveryFinishedJobStateInfo final state is examined. Any other state, or a
        // null one, returns without recording or raising anything.
        if (lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            // A finished state with no identifier on a run that was not stopped throws
            // JobRunnerException. That exception turns an otherwise ok copy into a failed,
            // retryable response in run.
            if (finishedJob.getRecoveredVmIdentifier() != null) {
                sourceObject = gr.reattach(sourceObject);
                String sourceVid = sourceObject.getSourceVid();
                // The identifier is stored in the VcloudRecoveryActionState of the parent job
                // context, keyed by the source object's source VID.
                request.getParentContext().getActionState(VcloudRecoveryActionState.class)
                        .addToTargetIdentifierMap(sourceVid, finishedJob.getRecoveredVmIdentifier());
            } else if (!wasStopped) {
                //recovery had been completed successfully, but no VM was recovered for some reason
                throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            }
        }
    }

    /**
     * creates target network map from {@link VmMetadata}.
     *
     * @param selectionResult The  {@link com.company.product.services.savepoint.core.call.SavepointSelectionResponse}
     * @return {@link java.util.Map} of source nicIdentifier with target network names or VcloudDirectorConstants.NETWORK_NONE.
     */
    private Map<String, String> createTargetNetworkMapFromMetadata(SavepointSelectionResponse selectionResult) throws JobRunnerException {
        // Without a selected savepoint there is no metadata to read, so the method fails before
        // parsing.
        if (!selectionResult.hasSavepoint()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
        }
        Savepoint sp = selectionResult.getSavepoint();
        VmMetadata vmMetadata;
        try {
            // A null metadata string makes Gson return null, which triggers the throw below. That
            // bare exception, or any parse failure, is caught and replaced by one carrying the
            // savepoint UUID.
            vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
            if (vmMetadata == null) {
                throw new JobRunnerException();
            }
        } catch (Exception ex) {
            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.vm.metadata.invalid", sp.getUuid()));
        }

        Map<String/*source nicIdentifier*/, String/*target networkName or VcloudDirectorConstants.NETWORK_NONE*/> vnicMapping = new HashMap<>();
        Map<String, VmMetadata.NetworkInfo> networkInfoMap = vmMetadata.getNicNetworkMap();

        // A null or empty network map yields an empty mapping, so no NIC gets an entry.
        if (networkInfoMap != null && networkInfoMap.size() > 0) {
            // Example: metadata {nicA: netX, nicB: null} and savepoint NICs resolving to nicA,
            // nicB and nicC give {nicA: netX, nicB: NETWORK_NONE}; nicC is left out.
            for (Nic nic : sp.getVirtualNics()) {
                String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(nic);
                if (networkInfoMap.containsKey(nicIdentifier)) {
                    // containsKey separates a NIC missing from the metadata, which is skipped,
                    // from one present with null info, which maps to NETWORK_NONE.
                    String networkName = networkInfoMap.get(nicIdentifier) != null ? networkInfoMap.get(nicIdentifier).getNetworkName() : VcloudDirectorConstants.NETWORK_NONE;
                    vnicMapping.put(nicIdentifier, networkName);
                }
            }
        }
        return vnicMapping;
    }

}
