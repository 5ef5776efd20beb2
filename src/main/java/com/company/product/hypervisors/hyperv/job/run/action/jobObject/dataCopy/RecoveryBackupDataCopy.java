/*
 * Runs the data-copy step of a Hyper-V recovery job that restores a virtual machine from a backup
 * object. run checks the job and source types, then reads the transporter selection, bandwidth
 * state and processed-disk count. preparePluginCall turns these into a plugin ExecuteJobRequest,
 * and runDataCopyCall executes it. After an OK or stopped result, analyzeTargetObject accounts the
 * recovered VM in inventory and points the job object's target at it. The bean is prototype-scoped
 * and keeps two fields across repeated calls of run: whether the last plugin call reported a
 * generic transporter error, and how many attempts were made. Both feed the disk count of the next
 * attempt.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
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

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup yields a fresh instance and the
 * retry state in the fields below is not shared between job objects.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyHyperv {

    public static final String BEAN_NAME = "HypervRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;

    /**
     * The qualifier selects the Hyper-V resolver. It supplies the disk mapping, the NIC mapping
     * and the config-file target storage in preparePluginCall.
     */
    @Autowired
    @Qualifier("HypervRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Starts false, so the first attempt's disk count is not reduced. It is overwritten only after
     * a plugin call completes. An exception thrown earlier in run leaves the previous value in
     * place.
     */
    private boolean genericTransporterErrorEncountered = false;

    /**
     * Incremented in the finally block of run, so it counts every attempt, failed ones included.
     * The first attempt sees 0, the second sees 1.
     */
    private int runCount = 0;

    /**
     * Only RECOVERY_VMS jobs pass assertSupportedJob; any other type makes run fail before any
     * plugin work.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * The job object's source must be a backup object.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Performs one attempt of the data copy and never throws. Any Throwable becomes a failed
     * response that can be retried unless it is a JobActionException whose own canRetry flag is
     * false.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            // The type checks come before any lookup, so an unsupported job fails without touching
            // the transporter or savepoint state.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The cast to JobObject relies on the source-type check on the next line to reject
            // wrong sources.
            final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            // Taken from the run statistics rather than the clock. preparePluginCall converts it
            // to the job's timezone for the plugin job's start date.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            // The holder yields the plugin job service matching the hypervisor type recorded on
            // the backup object.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // This response comes from an earlier transporter selection step. It supplies the
            // source and target transporters and the allocated load used for the disk count.
            final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext
                    .getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            // The number of disks processed at once depends on earlier transporter errors and retries.
            int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                    genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount);

            // Can be null when no bandwidth allocation was made. In that case the plugin job
            // receives a null bandwidth limit.
            final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(
                    BandwidthAllocationState.class);

            // A final alias so the anonymous closure below can capture the execution.
            final JobExecution finalJobExecution = jobExecution;
            // The plugin request is built inside the closure passed to readAndReturn. The
            // closure's result is cast unchecked to the generic return type.
            final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, finalJobExecution,
                            detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess,
                            request.getJobObjectRunListener(), bandwidthAllocationState == null ? null
                                    : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            // The plugin job service and the run context travel with the request, so
            // runDataCopyCall can run the plugin job for this job object.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            // Only the latest completed call's reason counts. A clean call after a transporter
            // error resets the flag to false.
            this.genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Failed responses skip target analysis, leaving the job object's target unchanged. A
            // stopped run is still analysed, but a missing recovered VM is then tolerated.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // For example, the missing-encryption-password error from preparePluginCall is thrown
            // with canRetry false and yields a non-retryable failure. An unexpected
            // RuntimeException stays retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException)
                    || ((JobActionException) t).isCanRetry());
        } finally {
            // In the finally block, so the attempt counter grows even when the attempt threw.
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
     * Before delegating, the last plugin job is given the target VM currently recorded on the
     * source object. analyzeTargetObject may have changed that record after the plugin call was
     * built.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            // No target vid, or a vid whose VM lookup yields null, leaves the plugin job's target
            // VM as it was built.
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the complete plugin request: the recovery job description, plus progress,
     * custom-state, volatile-object, stop and event listeners and a lock service. It throws a
     * non-retryable JobActionException when the backup is encrypted and a password is still
     * needed.
     */
    @SuppressWarnings("unchecked")
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
            int disksToProcess, JobObjectRunListener jobObjectRunListener,
            @N Long bandwidthLimit) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        // A target transporter is optional. Without one, the plugin job's target transporter stays
        // null.
        TransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, targetTransporter);
        }
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // The second element of the parsed pair is the savepoint id. When the vid does not parse
        // to a pair, null is passed and selectSavepoint chooses by itself.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // The target host must exist (getExisting), while the target VM may be absent (get). An
        // absent VM leads to a null target VM on the plugin job.
        HypervHost targetLu = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
        TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);
        // The proxy transporter of the target discovery item is optional, and a null one is passed
        // to the plugin job as null.
        TransporterHost tProxyTransporter = HypervUtils.getProxyTransporter(gr, targetDi);
        TransporterHostInfo tTransporterHostInfo = null;
        if (tProxyTransporter != null) {
            tTransporterHostInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);
        }

        // The disk and NIC mappings are derived from the selected savepoint through the resolver.
        // Together with the config-file storage, they form the plugin's mapping info.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject,
                getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject,
                spSelectionResult, mappingResolver);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(
                mappingResolver.resolveConfigFileTargetStorage(jobObject), vdiskMapping, vnicMapping);

        // The source repository is resolved from the selected savepoint, not only from the backup
        // object.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();
        // The target VM name combines the job type, the naming type, the source backup name and
        // the job object's target name. The progress and event listeners use the same name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // True only for FORCE_THIN. Any other mode, or a null mode, gives false.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
                targetTransporter, job, sourceItem, false);
        // The converted start time is used twice: as the plugin job's start date and as an
        // English-formatted string of it.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
                spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // A password is still required, so an alarm event is raised and the attempt is ended. The
        // exception carries canRetry false, so run returns a failure that will not be retried.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(
                    Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Encrypted backups additionally require compatible source and target transporters.
        // validateCompatibleTransporter is expected to throw otherwise.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Every attempt gets a new random UUID, so each retry is a distinct plugin job. The
        // savepoint UUID and the disk count decided in run are passed along here.
        pluginJob.setName(job.getName()).setInitialAnnotation(annotation).setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart).setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo).setTargetProxyTransporter(tTransporterHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null
                        : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setMappingInfo(mappingInfo).setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn()).setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode).setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProfilingEnabled(jobOptions.isProfilingEnabled()).setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The custom state saved on the job object is handed to the plugin job. The custom-state
        // listener below receives the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // All listeners and the lock service below act under a system account rather than a
        // user's.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject,
                accountInfo);
        // The volatile-object listener is bound to the target discovery item and target host, with
        // the remaining slots left null.
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService, gr, runAsService,
                accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);
        // Events are sourced as job-execution events and carry the transporters, the target VM
        // name and the vid of the source repository.
        PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter,
                targetTransporter, targetVmName, InventoryTypeService.toVid(backupRepository), null);

        // Locks taken by the plugin are owned by the job and tagged with the recovery-run reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl).setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol).setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel).setLockService(pluginLockService);
    }

    /**
     * Only a finished recovery state reports the recovered VM. Its identifier is accounted in
     * inventory and saved as the job object's target, and a JobRunnerException is thrown when no
     * target can be established.
     */
    private void analyzeTargetObject(final RunDataCopyResponse runDataCopyResponse, final JobObject jobObject,
            SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Any other final state, including null, returns without touching the job object.
        if (!(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        }

        final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;

        // No recovered VM id is accepted silently only after a stop. A normally finished run
        // without one fails with the no.vm2 message.
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return;
            }
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }

        final JobObject jo = gr.reattach(jobObject);
        // Account the recovered VM in the inventory and point the job object at it.
        try {
            final String targetVid = jo.getTargetLuVid();
            // The request is built inside a readAndReturn closure. It looks up the target host by
            // the job object's target LU vid and builds a Msvm_ComputerSystem from the recovered
            // VM identifier.
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<HypervDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    HypervDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
                    Msvm_ComputerSystem hypervVm = HypervUtils.createVm(finishedJob.getRecoveredVmIdentifier(), gr,
                            (HypervHost) targetLu);
                    return (T) new AccountVirtualMachineRequest(hypervVm, discoveryItem, (HypervHost) targetLu);
                }
            });
            // Any previously recorded target VM is kept as a fallback in case accounting fails.
            VirtualMachine targetItem = InventoryUtils.get(gr, jo.getTargetVid());
            try {
                AccountVirtualMachineResponse accountResponse = hypervDiscoveryService
                        .accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                // A VM returned by accounting replaces the job object's target vid, which is saved
                // at once.
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    jo.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(jo);
                    targetItem = updatedVm;
                }
            } catch (HypervDiscoveryServiceException e) {
                // A discovery failure is tolerated only if an earlier target VM exists; it is then
                // reported and the old target stays. With no earlier target, the exception is
                // rethrown.
                if (targetItem == null) {
                    throw e;
                }
                alerter.error(e);
            }
        } catch (Throwable t) {
            // Every failure in this block, including the rethrown discovery exception, is wrapped
            // in a JobRunnerException.
            throw new JobRunnerException(t);
        }

        // A target vid is mandatory at this point. The job object's pending edits are applied and
        // saved in a write block; without a vid, the run fails with the no.vm1 message.
        if (jo.getTargetVid() != null) {
            try {
                gr.write(() -> {
                    JobObject joToSave = gr.reattach(jo);
                    joToSave.applyEditChanges();
                    gr.save(joToSave);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(
                    Lang.get("hyperv.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
    }


}
