/*
 * Runs one recovery job object that restores a VMware virtual machine from a backup object. run
 * checks the job and source types, builds the plugin ExecuteJobRequest inside a read transaction
 * through preparePluginCall, and hands it to the inherited runDataCopyCall. When the call succeeds
 * or is stopped, analyzeTargetObject accounts the recovered VM and links it to the job object as
 * its target. Each instance keeps two values across calls to run, runCount and the last generic
 * transporter error flag, and both feed the disk count chosen for the next attempt.
 * closeLastPluginCall writes the now-known target VM into the last plugin job before the parent
 * class closes it.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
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

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, so runCount and
 * genericTransporterErrorEncountered belong to that instance alone.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyVmware {

    public static final String BEAN_NAME = "VmwareRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;

    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Set from the most recent data copy response and read at the start of the next run to decide
     * how many disks to process; false before the first run.
     */
    private boolean genericTransporterErrorEncountered = false;

    /**
     * Number of time executed by this bean
     */
    private int runCount = 0;

    /** List of allowed job types for data copy job object */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

    /** List of allowed source object types for data copy operation job object */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Any Throwable, including the type assertions below, becomes a failed response rather than
     * propagating, and runCount grows on every call, whether it succeeds or fails.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Only RECOVERY_VMS jobs and BACKUP_OBJECT source objects pass; a failed assertion is
            // caught below and reported as a retryable failure unless it is a non-retryable
            // JobActionException.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            // The plugin holder lives on the parent job context, and the job service is chosen by
            // the hypervisor type of the backup object.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // Transporter selection stored earlier for this job object; it supplies the source and
            // target transporters and the allocated load.
            SelectAndLockTransportersResponse detectionResponse =
                              jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());


            // Uses the flag and runCount as left by the previous call, because runCount is only
            // incremented in the finally block; on the first call both are false and 0.
            final int disksToProcess =
                        dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered,
                                detectionResponse.getAllocatedLoad(), runCount);

            // The bandwidth state may be absent, in which case a null limit is passed to the
            // plugin job.
            final BandwidthAllocationState bandwidthAllocationState =
                    jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            // The plugin request is built inside gr.readAndReturn, and preparePluginCall
            // reattaches the entities it receives before reading them.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T extends Object> T execute() throws Exception {
                    // create job
                    return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), executionStartTime,
                            disksToProcess, request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            // run job
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            // Overwritten after every data copy call that returns; if an exception is thrown
            // before this line, the previous value is kept for the next run.
            genericTransporterErrorEncountered =
                    runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            // postrun analysis
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Stopped runs are analyzed too, so a VM created before the stop can still be linked;
            // analyzeTargetObject returns quietly when a stopped run reports no VM.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            RunJobObjectActionResponse resp = RunJobObjectActionResponse.failed(t);
            // Only a JobActionException built with canRetry false blocks a retry, for example the
            // missing encryption password thrown in preparePluginCall; any other Throwable leaves
            // retry enabled.
            boolean canRetry = !(t instanceof JobActionException) || ((JobActionException) t).isCanRetry();
            resp.setCanRetry(canRetry);
            return resp;
        } finally {
            // Counted in finally so failed attempts also raise runCount for the next disk count
            // decision.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * The target VM may not exist when the request is built, so it is set here from the source
     * object's target vid if analyzeTargetObject has linked one. The cast relies on the last
     * plugin job being the BackupRecoveryJobImpl created in preparePluginCall.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            // With no target vid, or a vid whose VM is no longer found, the plugin job's target VM
            // stays as it was built.
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }

        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Collects transporters, target host, savepoint, mappings, options and encryption settings
     * into a BackupRecoveryJobImpl, then wraps it with progress, custom state, volatile object,
     * stop, event and lock listeners. It throws a non-retryable JobActionException when the backup
     * is encrypted and a password is still needed.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
            int disksToProcess, final JobObjectRunListener jobObjectRunListener, final @N Long bandwidthLimit)
                    throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // The target LU vid is split into its type and id pair, and getExisting loads that LU.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);

        // target vm may not exist yet
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        // The cast assumes the target LU carries a VMware discovery item; a proxy transporter on
        // it later disables multi-channel processing.
        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
        boolean isSkipForDirectConnect = targetDi.hasProxyTransporter();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        // target transporter is optional
        ResolveTransporterVmResponse targetTransporterVmResponse =
                targetTransporter != null ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter)
                        : null;
        // Stays null when no target transporter was selected, and the plugin job then receives a
        // null target transporter; the guard below also keeps targetTransporterVmResponse from
        // being dereferenced when it is null.
        VmwareTransporterHostInfo targetTransporterInfo = null;

        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter,
                    targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }

        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        // job-build
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // A job object without a savepoint vid passes a null savepoint id to selectSavepoint.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(
                spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        // Disk and NIC mappings are both derived from the selected savepoint and the same mapping
        // resolver.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject,
                getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping =
                dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        // The source repository is resolved from the backup object together with the selected
        // savepoint.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
        // options
        JobOptions jobOptions = job.getJobOptions();

        // The name comes from job type, naming option, source name and the job object's own target
        // name; it is reused for the progress and event listeners.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                sourceItem.getName(), jobObject.getTargetName());

        String annotation = Lang.get("vmware.services.job.execution.annotation",
                BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // The target folder is optional; without it the mapping info carries a null folder MorId.
        String folderMorId = null;
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }

        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
        BackupRecoveryMappingInfo mappingInfo =
                new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, vdiskMapping, vnicMapping);
        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class,
                jobOptions.getTransporterMode());
        // useEncryption governs data in transit between transporters, while the backup's own
        // encryption is handled through backupEncryptionInfo below.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Disks are converted to thin only when the mode is FORCE_THIN; any other or null mode
        // leaves them as they are.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
                getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

        // The start time is shifted to the job's timezone and used both as a date and as a
        // formatted English string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
                .getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());
        // The alarm is raised before throwing, and the false argument marks the failure as not
        // retryable, so run sets canRetry to false.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(
                    Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is validated only for encrypted backups.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Multi-channel processing is on only when the target has no proxy transporter and the
        // option is true, with null treated as false; for example option true with a proxy present
        // gives false. A fresh random UUID is generated on each call, so every attempt gets its
        // own plugin job id.
        pluginJob.setName(job.getName()).setInitialAnnotation(annotation).setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart).setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo).setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setSourceVmTemplate(sourceItem.isVmTemplate()).setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName).setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn()).setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode).setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit).setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setEnabledMultipleChannelsProcessing(!isSkipForDirectConnect
                && ObjectUtils.firstNonNull(jobOptions.getEnabledMultipleChannelsProcessing(), false))
                .setChannelsPerDisk(jobOptions.getChannelsPerDisk())
                .setBackupEncryptionInfo(backupEncryptionInfo);
        
        // The job object's stored custom state goes to the plugin job, and the custom state
        // listener below is built on the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // listeners
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // All listeners run under a system account created once here and shared.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService,
                accountInfo, job, null, targetDi, null,
                targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter,
                targetTransporter, targetVmName, InventoryTypeService.toVid(backupRepository), null);

        // Locks taken by the plugin are owned by the job and recorded with the REPLICATION_JOB_RUN
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl).setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol).setJobStopListener(getPluginStopListener()).setJobEventListener(jel)
                .setLockService(pluginLockService);
    }


    /**
     * Accounts the recovered virtual machine and links it to the job object as its target.
     */
    @SuppressWarnings("unchecked")
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject,
            SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        // Only a BackupRecoveryFinishedJobStateInfo carries the recovered VM identifier; any other
        // last state, including null, leaves the job object untouched.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        }

        BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        // With no recovered VM id a stopped run ends quietly, while a completed run fails with the
        // no.vm2 message.
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return;
            }
            throw new JobRunnerException(
                    Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }

        jobObject = gr.reattach(jobObject);

        try {
            String targetVid = jobObject.getTargetLuVid();
            // The target LU is reread inside a read transaction to take its datacenter; the cast
            // assumes the LU is DatacenterAware.
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // reread
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu =
                            (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils.getExisting(gr, targetVid);
                    String morId = finishedJob.getRecoveredVmIdentifier();
                    return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });
            // The recovered VM is accounted by its MorId within that datacenter; if no VM comes
            // back, the target vid keeps its previous value.
            AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
            VirtualMachine vm = accountResponse.getVm();
            if (vm != null) {
                vm = gr.reattach(vm);
                jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                gr.save(jobObject);
            }
        } catch (Throwable t) {
            // Any failure while accounting or saving is wrapped in a JobRunnerException.
            throw new JobRunnerException(t);
        }

        // The check runs after accounting, so a target vid already set on the job object also
        // counts; only when none exists at all does the no.vm1 error follow.
        if (jobObject.getTargetVid() != null) {
            try {
                final JobObject finalJobObject = jobObject;
                // Edit changes are applied in a separate write transaction on a freshly reattached
                // copy of the job object and then saved.
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(
                    Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
    }

}
