/*
 * Runs the data-copy step of a VM recovery job that restores a Proxmox VM from a backup object.
 * run collects the job, execution, transporter selection and bandwidth state from the two
 * contexts. It builds the plugin ExecuteJobRequest in preparePluginCall and passes it to
 * runDataCopyCall. After an ok or stopped result, analyzeTargetObject accounts the recovered VM
 * through discovery and records it as the job object's target. runCount and
 * genericTransporterErrorEncountered carry over between successive run calls on one instance and
 * feed the processed-disk-count decision.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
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
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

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
 * Prototype scope gives each bean lookup a new instance, so the per-run counters below are not
 * shared between lookups.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryBackupDataCopy extends AbstractDataCopyProxmox {

    public static final String BEAN_NAME = "ProxmoxRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;

    @Autowired
    @Qualifier("ProxmoxRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Set after every run from the plugin's GENERIC_TRANSPORTER_ERROR reason, and read by the next
     * run when it works out the disk count. It starts false, so the first run sees no previous
     * error.
     */
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Counts started run calls and is raised in the finally block, so failed attempts count too.
     * The first call passes 0 to determineProcessedDiskCount.
     */
    private int runCount = 0;

    /**
     * run accepts only RECOVERY_VMS jobs and only backup-object sources; any other type fails the
     * assertions in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(new Job.TYPE[]{Job.TYPE.RECOVERY_VMS});
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(new HasTypeId[]{ResourceConstants.TYPE.BACKUP_OBJECT});

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        try {

            // Extract job, job object and other details
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            // The job type is checked before the source object is cast, and the source type is
            // checked right after the cast, before it is used.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            // The execution is loaded by the ID kept in the parent context, so preparePluginCall
            // gets an entity it can reattach.
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            // This start time is converted to the job's resolved timezone in preparePluginCall
            // before it goes to the plugin.
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            // Get source and target transporters
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // This state comes from an earlier action. It holds the source and target transporters
            // that were chosen and locked, and the allocated load used for the disk count.
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            // Source object info
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The hypervisor type of the source backup object picks which plugin JobService runs
            // the copy.
            BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            // Get job service for plugin
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            // disks to process
            final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered,
                    detectionResponse.getAllocatedLoad(), runCount);
            // Get bandwidth limit
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            // Prepare plugin request
            ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest)
                    gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception
                        {
                            // Runs inside gr.readAndReturn, and the result is cast to
                            // ExecuteJobRequest. With no BandwidthAllocationState in the context,
                            // a null limit is passed and preparePluginCall sets it on the plugin
                            // job unchanged.
                            return (T) preparePluginCall(jobObject, jobExecution,
                                    detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                                    executionStartTime, disksToProcess, request.getJobObjectRunListener(),
                                    bandwidthAllocationState == null ? null :
                                            bandwidthAllocationState.getBandwidthLimit());
                        }
                    });
            // Run data copy
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            // The base class runs the plugin call. Its response carries the plugin reasons, the
            // outcome and the last plugin job state read below.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            // Save info about whether generic transporter error was encountered
            genericTransporterErrorEncountered =
                    runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            // Initial status
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // A stopped run is analyzed too, because the plugin may already have created a VM.
            // analyzeTargetObject accepts a missing VM only when wasStopped is true.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }

            // When the run was neither ok nor stopped, the response is returned without touching
            // the target object.
            return response;

        } catch (Throwable t) {
            // Any throwable, including the type assertions and target-analysis failures, is logged
            // here instead of propagating.
            alerter.error(t);
            // The failed response is marked retryable, so a later run gets the next runCount and
            // the saved transporter-error flag.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs on every path, so a throwing attempt still moves the count forward.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        // Fixed weight that does not depend on the passed context; the post-run weight below works
        // the same way.
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException
    {
        // Get last job from plugin
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        // With no previous plugin job, the target VM is not set and the call goes straight to the
        // base class.
        if (pluginJob != null) {
            // The source object is reattached before getTargetVid is read.
            sourceObject = gr.reattach(sourceObject);
            // Set target VM from job
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
                // The cast assumes the last plugin job is the BackupRecoveryJobImpl built by
                // preparePluginCall for this action.
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(
                            new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
        // Call super
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Prepare data for plugin
     *
     * @return Plugin job request
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                DateTime startTime, int disksToProcess,
                                                JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit)
            throws Exception
    {
        // Reattach if necessary
        jobObject = gr.reattach(jobObject);
        // Get job
        Job job = jobObject.getJob();

        // Re-attach job-execution reference
        jobExecution = gr.reattach(jobExecution);

        // Create plugin job
        BackupRecoveryJobImpl backupRestoreJob = new BackupRecoveryJobImpl();

        // Convert transporters
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);

        // Source backup object
        BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // Get savepoint for job object and last savepoint
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // The savepoint ID is the second element parsed from the job object's savepoint VID. When
        // there is no savepoint VID, null is passed to selectSavepoint.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(),
                sourceItem, false);

        // Target logical unit and target pool
        ProxmoxHost targetLu = (ProxmoxHost) InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        // The target VM may be absent (get rather than getExisting); in that case setTargetVm
        // below receives null.
        VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
        // The target host's discovery item is used for the target host info, the proxy transporter
        // lookup and the volatile-object listener below.
        ProxmoxDiscoveryItem targetDi = targetLu.getDiscoveryItem();

        TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);

        // Target transporter information
        TransporterHostInfo targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporter,
                TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));

        // A proxy transporter is optional; when the target discovery item has none, the target
        // proxy transporter field stays null.
        TransporterHost tProxyTransporter = ProxmoxUtils.getProxyTransporter(gr, targetDi);
        TransporterHostInfo tTransporterHostInfo = null;
        if (tProxyTransporter != null)
            tTransporterHostInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);

        // Create disk mapping
        Map<String, String> vdiskMapping =
                dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);

        // Create nic mapping
        Map<String, String> vnicMapping =
                dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        // Get target pool
        String poolId = null;
        // The target pool is optional. Without it poolId stays null in the mapping info, next to
        // the disk and NIC mappings built from the selected savepoint.
        ProxmoxPool pool = (ProxmoxPool) InventoryUtils.get(gr, jobObject.getTargetPoolVid());
        if (pool != null) {
            poolId = pool.getUuid();
        }

        // The pool ID and the disk and NIC mappings are grouped into one object that is set on the
        // plugin job.
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(poolId, vdiskMapping, vnicMapping);

        // Determine target name
        BackupRepository sourceRecoveryRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
        // The target VM name comes from the job's naming type, the source backup name and the job
        // object's own target name. The progress and event listeners get the same name.
        JobOptions jobOptions = job.getJobOptions();
        // The same target name is also sent to the plugin as the name of the VM to create.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                sourceItem.getName(), jobObject.getTargetName());

        // Annotation
        String annotation = Lang.get("proxmox.services.job.execution.annotation",
                BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // determine whether encryption is used
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Network acceleration mode
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
                getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

        // Job start in the job's resolved timezone
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // Backup encryption info
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
                .getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // An encrypted backup that still needs a password raises an EventBecr002 alarm first and
        // then aborts, before any plugin job data is set.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(
                    Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // The transporter pair is checked for compatibility only when backup encryption is in use.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Setup job data
        backupRestoreJob
                .setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetProxyTransporter(tTransporterHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, sourceRecoveryRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setSourceVmTemplate(sourceItem.isVmTemplate())
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.PRODUCTION))
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The custom state stored on the job object goes to the plugin job.
        // JobCustomStateListenerImpl below is built for the same job object.
        backupRestoreJob.setCustomState(jobObject.getCustomState());
        // A single system account is shared by every listener and by the plugin lock service
        // created below.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Custom progress listener
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter,
                runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        // Built for the same job object whose custom state was copied onto the plugin job above.
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter,
                runAsService, gr, jobObject, accountInfo);

        // The target discovery item and the target host are each passed twice, and the remaining
        // slots are null.
        ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService,
                gr, runAsService, accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);
        // The event listener receives the source repository as a VID and the target VM name
        // computed above.
        PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, targetVmName,
                InventoryTypeService.toVid(sourceRecoveryRepository), null);

        // Locks requested by the plugin are owned by the job and use the RECOVERY_JOB_RUN reason,
        // like the exclusive lock on the target transporter.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        // Create request
        return new ExecuteJobRequest()
                .setJob(backupRestoreJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Analyze target object
     *
     * @param wasStopped whether the job was stopped
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo,
                                     boolean wasStopped)
            throws JobRunnerException
    {
        // Get plugin job state info
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Analysis continues only for a BackupRecoveryFinishedJobStateInfo. Any other or missing
        // last state returns without changes.
        if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        }
        final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;

        // A recovered VM is required unless the job was stopped
        final String recoveredVmIdentifier = finishedJob.getRecoveredVmIdentifier();
        // With no recovered VM identifier, a stopped run ends quietly, and any other run fails
        // with the "no.vm2" message naming the source.
        if (recoveredVmIdentifier == null) {
            if (wasStopped) {
                return;
            } else {
                // Thrown as JobRunnerException, which run catches and turns into a retryable
                // failed response.
                throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            }
        }
        // The job object is reattached before its target VIDs are read and it is saved below.
        jobObject = gr.reattach(jobObject);
        AccountVirtualMachineRequest request;
        try {
            final String targetVid = jobObject.getTargetLuVid();
            // The accounting request is built inside gr.readAndReturn. It loads the target host,
            // turns the recovered identifier into a VM ID and creates that VM's config.
            request = (AccountVirtualMachineRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception
                {
                    DiscoveryItemAware<ProxmoxDiscoveryItem> targetLu = (DiscoveryItemAware) InventoryUtils.getExisting(gr, targetVid);
                    ProxmoxDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
                    VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, (ProxmoxHost) targetLu,
                            ProxmoxIdentifierUtil.getVmId(recoveredVmIdentifier));
                    return (T) new AccountVirtualMachineRequest(proxmoxVm, (ProxmoxHost) targetLu, discoveryItem);
                }
            });
            //Get target item VM
            VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
            // Account for target vm
            try {
                // When accounting returns a VM, the job object's target VID is changed to that VM
                // and the job object is saved.
                AccountVirtualMachineResponse accountResponse = proxmoxDiscoveryService.accountVirtualMachine(request);
                VirtualMachine updatedVm = accountResponse.getVm();
                if (updatedVm != null) {
                    // Reattach if necessary
                    updatedVm = gr.reattach(updatedVm);
                    // Save new target
                    jobObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(jobObject);
                    targetItem = updatedVm;
                }
            } catch (ProxmoxDiscoveryServiceException e) {
                // A discovery failure is fatal only when no previous target VM exists. Otherwise
                // it is logged and the earlier target VID stays.
                if (targetItem == null) {
                    throw e;
                } else {
                    alerter.error(e);
                }
            }
        } catch (Throwable t) {
            // Any failure from building the request, accounting or saving is wrapped as
            // JobRunnerException.
            throw new JobRunnerException(t);
        }

        // Target VM must be set, otherwise recovery was unsuccessful
        if (jobObject.getTargetVid() != null) {
            try {
                JobObject finalJobObject = jobObject;
                // The job object is reattached again inside the write block, and its pending edit
                // changes are applied before the save.
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }

        } else {
            // Reached when the VM was neither accounted nor already set as target, so the recovery
            // counts as failed with the "no.vm1" message.
            throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
    }
}
