/*
 * Runs one Nutanix VM recovery from a backup object as a job-object action. It checks the job and
 * source types, builds a plugin ExecuteJobRequest from the job object, savepoint, transporters,
 * mappings and options, and passes it to the shared data-copy call. The result becomes an action
 * response. On success or stop, analyzeTargetObject reads the plugin's final job state, accounts
 * the recovered VM through the discovery service and stores its vid on the job object. A run
 * counter and a transporter-error flag persist across repeated run calls on the same instance and
 * feed the disk count of the next attempt.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobPluginEventListener;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobVolatileObjectListener;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup from the Spring context a new instance, so runCount and the
 * error flag belong to one job object's attempts and are not shared with other job objects.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class RecoveryBackupDataCopy extends AbstractDataCopyNutanix {
    /**
     * Also used as the component name, so lookups by bean name must use exactly this string.
     */
    public static final String BEAN_NAME = "NutanixRecoveryBackupDataCopy";

    /**
     * Used only in preparePluginCall, to select the savepoint that the recovery reads from.
     */
    @Autowired
    private SavepointService savepointService;
    /**
     * The qualifier selects the Nutanix recovery resolver; it is passed to both the disk and the
     * NIC mapping creation.
     */
    @Autowired
    @Qualifier("NutanixRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    // Set if the last run ended with a GENERIC_TRANSPORTER_ERROR;
    // used together with the run count to determine the number of disks to process on the next run
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Incremented in the finally block of run, so it counts every attempt, failed ones included;
     * the first attempt sees 0.
     */
    private int runCount = 0;

    /// CONSTANTS //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * The cast makes the element type HasTypeId, so the created set matches the declared
     * Set<HasTypeId>; only backup objects are accepted as sources.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
            (HasTypeId) ResourceConstants.TYPE.BACKUP_OBJECT
    );


    /// METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Every Throwable from here on is caught and turned into a failed response instead of
        // propagating to the job runner.
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            // Only RECOVERY_VMS jobs pass; the job object's source type is checked right after the
            // cast below.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // The job's start time from the run statistics; preparePluginCall later shifts it to
            // the job's time zone.
            DateTime executionStartTime = jobRunContext
                    .getJobRunStatistics().getJobStarted();

            // Supplies the plugin JobService that matches the backup object's hypervisor type.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

            // Holds the selected source and target transporters and the allocated load; it is read
            // from the job-object context's action state.
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            // The disk count depends on whether the previous attempt ended with
            // GENERIC_TRANSPORTER_ERROR, on the allocated load and on the number of earlier
            // attempts. On the first call the flag is false and runCount is 0.
            int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                    genericTransporterErrorEncountered,
                    detectionResponse.getAllocatedLoad(),
                    runCount);

            // This state may be absent; in that case a null bandwidth limit is passed, which
            // preparePluginCall's limit parameter allows.
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            // preparePluginCall runs inside a closure passed to gr.readAndReturn, and the built
            // request is returned through it; the unchecked cast to T is what the closure's
            // generic signature needs.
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
                            request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            // Bundles the source info, the prepared plugin request, the plugin job service and the
            // context for the inherited runDataCopyCall.
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            // The error flag is updated right after this call from the response's plugin reason.
            // If the call throws, the flag keeps the value from the previous attempt.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            /// REPEAT RUN FLAG ////////////////////////////////////////////////////////////////////////////////////////////////////
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);
            /// RESPONSE ///////////////////////////////////////////////////////////////////////////////////////////////////////////
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Analysis also runs on stop, because a stopped recovery may already have created a
            // VM. Failed responses skip it.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);

            // A failure is retryable unless it is a JobActionException that says otherwise. For
            // example, a missing encryption password throws a JobActionException with canRetry
            // false, so that run is not retried.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // Runs on success, failure and stop alike, so the next attempt's disk count always
            // sees the number of attempts made.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Both weights are fixed constants and do not depend on the given context.
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // When no last plugin job exists, only the parent's close runs.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();

        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);

            // Publish the target VM on the plugin job if it exists in the inventory
            if (sourceObject.getTargetVid() != null) {
                // Unlike getExisting, get may return null here, so the target VM is set only when
                // the vid still resolves to an inventory item.
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(
                            new JobObjectInfo(vm.getUuid(), vm.getName())
                    );
                }
            }
        }

        // Called in every case, after the target VM has been set on the plugin job.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the complete plugin request for one attempt. It resolves inventory objects, selects
     * the savepoint, builds the mappings, checks encryption, fills a new BackupRecoveryJobImpl and
     * attaches listeners and a lock service. It throws JobActionException with canRetry false when
     * the savepoint is encrypted and a password is needed.
     */
    private ExecuteJobRequest preparePluginCall(
            JobObject jobObject,
            JobExecution jobExecution,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter,
            DateTime startTime,
            int disksToProcess,
            JobObjectRunListener jobObjectRunListener,
            @N Long bandwidthLimit
    ) throws SavepointServiceException, JobRunnerException, JobActionException {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();

        BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // The target cluster's discovery item feeds the target host info, the target transporter
        // info and the volatile-object listener.
        NutanixCluster targetLu = (NutanixCluster) InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        NutanixDiscoveryItem targetDi = targetLu.getDiscoveryItem();

        // May be null; the plugin job then gets a null target VM.
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        // Stays null when no target transporter was selected, and the plugin job then receives a
        // null target transporter.
        NutanixTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            NutanixHypervisorHostInfo targetHostInfo = nutanixPluginDtoHelperService.toPluginType(targetDi);
            VirtualMachine targetTransporterVm = targetTransporter.getNutanixDeploymentInfo().getVm();
            // The target transporter info carries an exclusive transporter lock created with the
            // RECOVERY_JOB_RUN reason.
            targetTransporterInfo = NutanixPluginDtoHelperService.toPluginType(
                    targetTransporter,
                    targetHostInfo,
                    targetTransporterVm,
                    TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));
        }

        TargetHostInfo targetHostInfo = nutanixPluginDtoHelperService.toPluginTargetHostType(targetDi);

        // When the job object's savepoint vid does not parse, the pair is null and a null id is
        // passed to selectSavepoint.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(
                spInfo == null ? null : spInfo.getTwo(),
                sourceItem,
                false);

        // Prepare disk and nic mapping
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(
                job,
                jobObject,
                getActivityType(),
                spSelectionResult,
                mappingResolver);

        // The disk and NIC mappings share the same savepoint selection and resolver; only the disk
        // mapping also receives the job and the activity type.
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(
                jobObject,
                spSelectionResult,
                mappingResolver);

        // The repository comes from the backup object and the selected savepoint. It is set on the
        // plugin job, and its vid is given to the event listener.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();
        // The target VM name is built from the job type, the naming type, the backup object's name
        // and the job object's target name. The progress and event listeners use it as well.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                jobOptions.getNamingType(),
                sourceItem.getName(),
                jobObject.getTargetName());

        String annotation = Lang.get(
                "nutanix.services.job.execution.annotation",
                BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10())
        );

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(vdiskMapping, vnicMapping);

        // Converts the job options' transporter mode into the plugin's TRANSPORT_MODE enum.
        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // True only for FORCE_THIN. Any other mode, or a null mode, gives false, because equals is
        // called on the constant.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
                targetTransporter,
                job,
                sourceItem,
                false);

        // The zoned start date is used twice: once as a date and once as an English string in
        // timestamp format 10.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // encryption settings
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
                spSelectionResult.getSavepoint(),
                jobOptions.getEncryptionPasswordId()
        );

        // The missing-password case is checked first. It raises the EventBecr002 alarm before
        // throwing. Transporter compatibility is validated only for encrypted savepoints that need
        // no password.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            // error here because we can't do recovery without password because we can't decrypt saved data
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get(
                    "services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        } else if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // A random UUID is generated on every call, so each attempt's plugin job has its own
        // identifier.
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
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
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
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo);
        // Copies the job object's stored custom state into the plugin job. The custom-state
        // listener below is given the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        /// LISTENERS ///////////////////////////////////////////////////////////////////////////////////////////////////////////

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Progress reports carry the backup object's name, the target VM name and the run listener
        // from the action request.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);

        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        NutanixJobVolatileObjectListener vol = new NutanixJobVolatileObjectListener(
                volatileObjectService,
                gr,
                runAsService,
                accountInfo,
                job,
                null,
                targetDi,
                null,
                targetDi,
                activity
        );

        // Events are reported with source JOB_EXECUTION, together with both transporters, the
        // target VM name and the repository vid.
        PluginEventListener jel = new NutanixJobPluginEventListener(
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
                targetVmName,
                InventoryTypeService.toVid(backupRepository),
                null
        );

        // Locks that the plugin takes through this service are owned by the job and use the
        // RECOVERY_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN,
                accountInfo
        );

        // The stop listener comes from the parent class; the other listeners are the ones built
        // above.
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
     * Turns the plugin's final state into an inventory VM. It returns quietly when there is no
     * finished state, or when the run was stopped and no VM exists. Otherwise it accounts the VM,
     * stores its vid on the job object and applies the object's edit changes; any problem is
     * raised as JobRunnerException.
     */
    private void analyzeTargetObject(final RunDataCopyResponse runDataCopyResponse,
                                     JobObject jobObject,
                                     final SourceObjectInfo srcInfo,
                                     boolean wasStopped
    ) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // instanceof is also false for a null last state, so a missing state returns here too.
        if (!(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            // no recovered VM information available
            return;
        }

        BackupRecoveryFinishedJobStateInfo finishedJob =
                (BackupRecoveryFinishedJobStateInfo) lastJobState;

        // For example, a stopped run without a VM identifier returns. An ok run without one throws
        // the no.vm2 error, which names the source object.
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                // a stopped job may not have created a VM
                return;
            }

            // if the job is not stopped, something went wrong
            String reason = Lang.get("nutanix.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName());
            throw new JobRunnerException(reason);
        }

        jobObject = gr.reattach(jobObject);
        // Account the recovered VM in the inventory
        try {
            // This is the target cluster's vid, not the VM's. It is final so that the closure
            // below can capture it.
            final String targetVid = jobObject.getTargetLuVid();

            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<NutanixDiscoveryItem> targetLu =
                            (DiscoveryItemAware) InventoryUtils.getExisting(gr, targetVid);
                    String vmUuid = finishedJob.getRecoveredVmIdentifier();

                    // The VM is read from the target cluster's API by its recovered identifier.
                    // The request pairs that DTO with the cluster's discovery item.
                    ApiClient2 apiClient = NutanixUtils.createApiClient(targetLu.getDiscoveryItem());
                    GetDtoUhuraVmConfigDTO vmDto = NutanixUtils.getVm(apiClient, vmUuid);
                    return (T) new AccountVirtualMachineRequest(vmDto, targetLu.getDiscoveryItem());
                }
            });

            // Accounting runs outside the closure, with the request that the closure returned.
            AccountVirtualMachineResponse accountResponse = nutanixDiscoveryService.accountVirtualMachine(accountRequest);

            VirtualMachine vm = accountResponse.getVm();
            // If no VM is returned, the job object keeps its earlier target vid, and the check
            // below inspects that value.
            if (vm != null) {
                vm = gr.reattach(vm);
                jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                gr.save(jobObject);
            }
        } catch (Throwable t) {
            // Any failure during lookup, accounting or saving is wrapped, so callers only see
            // JobRunnerException.
            throw new JobRunnerException(t);
        }

        // A null target vid after accounting means no VM could be recorded, which is reported with
        // the no.vm1 message.
        if (jobObject.getTargetVid() == null) {
            throw new JobRunnerException(
                Lang.get("nutanix.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName())
            );
        } else {
            try {
                // jobObject is reassigned above, so it is not effectively final; this copy is what
                // allows the lambda to capture it.
                final JobObject finalJobObject = jobObject;
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    // Edit changes are applied to the object obtained through gr.reattach inside
                    // the gr.write lambda, and that object is then saved there.
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        }
    }

}
