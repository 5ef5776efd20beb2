/*
 * Runs a flash boot of a physical backup onto a VMware target as a job-object action, and can
 * later discard the booted VM. The action field must be set before use and picks what run,
 * runCleanupAfterMainRun and postRun do. For FLASH_BOOT_WITH_DISCARD, the main run boots and the
 * cleanup run discards, with closeLastPluginCall on both sides of the discard. runFlashBootExecute
 * builds a plugin request with preparePluginCall, marks the job object STARTING or DISCARDING, and
 * hands the request to runDataCopyCall. It then passes the last plugin state to one of the two
 * analyzeTargetObject overloads. The boot overload records the recovered VM as the job object's
 * target and sets RUNNING_VM; the discard overload clears the target and may remove the VM from
 * inventory.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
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

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance, so the mutable action field set through
 * setAction belongs to one caller only.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FlashBootDataCopy extends AbstractDataCopyPhysical implements SupportsCleanupJoRun {
    /**
     * Bean name under which the component is registered; callers that look the bean up by name use
     * this constant.
     */
    public static final String BEAN_NAME = "PhysicalToVmwareFlashBootDataCopy";
    @Autowired
    private SavepointService savepointService;
    @Autowired
    @Qualifier("PhysicalToVmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;
    @Autowired
    private JobService jobService;
    @Autowired
    private JobObjectService jobObjectService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;
    /**
     * FLASH_BOOT only boots, DISCARD only removes an existing boot, and FLASH_BOOT_WITH_DISCARD
     * boots in the main run and discards in the cleanup run.
     */
    public enum ACTION {FLASH_BOOT, DISCARD, FLASH_BOOT_WITH_DISCARD}
    /**
     * Only flash boot jobs are accepted; runFlashBootExecute checks this with assertSupportedJob
     * before doing any work.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
    /**
     * The job object's source must be a backup object, checked by assertSupportedSourceType;
     * preparePluginCall later casts the source to BackupObject.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);
    /**
     * Must be set before run, runCleanupAfterMainRun or postRun, because a Java switch on a null
     * enum value throws NullPointerException.
     */
    private ACTION action;

    public void setAction(ACTION action) {
        this.action = action;
    }

    /**
     * Both FLASH_BOOT and FLASH_BOOT_WITH_DISCARD boot here with discard false; only DISCARD sends
     * a destroy request in the main run.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        switch (action) {
            case FLASH_BOOT, FLASH_BOOT_WITH_DISCARD -> response = runFlashBootExecute(request, false);
            case DISCARD -> response = runFlashBootExecute(request, true);
            default -> throw new FeatureNotSupportedException();
        }
        return response;
    }

    /**
     * Only FLASH_BOOT_WITH_DISCARD does work in cleanup; the other two modes report skipped,
     * because their work is done in run.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        switch (action) {
            case FLASH_BOOT -> response =
                    RunJobObjectActionResponse.skipped();
            case FLASH_BOOT_WITH_DISCARD -> {                // close the previous plugin call before and after running the discard
                // A failure to close the boot call is only reported, so the discard below still
                // runs.
                try {
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }
                response = runFlashBootExecute(request, true);
                // The second close ends the discard call itself; its failure is also only
                // reported, so the discard response is still returned.
                try {
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            case DISCARD -> response =
                    RunJobObjectActionResponse.skipped();
            default -> throw new FeatureNotSupportedException();
        }
        return response;
    }

    /**
     * Only FLASH_BOOT and DISCARD reach the inherited post-run; FLASH_BOOT_WITH_DISCARD falls to
     * the default and throws FeatureNotSupportedException.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        switch (action) {
            case FLASH_BOOT, DISCARD -> {
                return super.postRun(request);
            }
            default -> throw new FeatureNotSupportedException();
        }
    }

    /**
     * Runs the flash boot plugin job, or discards the booted VM when discard is set.
     *
     * @return RunJobObjectActionResponse
     */
    private RunJobObjectActionResponse runFlashBootExecute(RunJobObjectActionRequest request, boolean discard) {
        // Any Throwable from the steps below is reported through alerter and returned as a failed
        // response with setCanRetry(false), so this method does not throw.
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObject jobObject = (JobObject) gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            // A discard with no target VM on the job object has nothing to remove, so it is
            // skipped before any plugin call or status change.
            if (discard && jobObject.getTargetVid() == null) {
                return RunJobObjectActionResponse.skipped();
            }

            // The job run's start time, not the current time, becomes the plugin job's start date;
            // preparePluginCall converts it to the job's time zone.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

            JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            // The plugin request is built inside a closure passed to readAndReturn; the result is
            // cast back to ExecuteJobRequest, which is what preparePluginCall returns.
            ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), discard);
                }
            });

            // The status is set before the plugin runs, so a discard in progress shows DISCARDING
            // even if the plugin call then fails.
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);

            RunDataCopyRequest runDataCopyRequest =
                    new RunDataCopyRequest()
                            .setSrcInfo(srcInfo)
                            .setPluginRequest(pluginJobRequest)
                            .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                            .setContext(jobObjectRunContext);

            // runDataCopyCall runs the plugin job; its response carries the last plugin job state
            // that the analyzeTargetObject overloads inspect.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A failure that is not a user stop marks the job object FAILED and skips analysis. A
            // stopped boot is still analysed, with wasStopped true, so a missing VM is not treated
            // as an error.
            if (!response.isOk() && !response.isStopped()) {
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
            } else if (discard) {
                analyzeTargetObject(runDataCopyResponse, jobObject);
            } else {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Fixed weight for the main run, taken from the common constants whatever the context.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PHYSICAL_FLASH_BOOT_DATA_COPY_WEIGHT;
    }

    /**
     * Collects everything the plugin needs for one call: savepoint, source repository and
     * transporter, target host, disk and NIC mappings, VM name, sizing and options. These go into
     * a PhysicalToVmwareBootJob, which is wrapped in an ExecuteJobRequest together with progress,
     * custom state, stop and event listeners and a lock service. The same method serves both boot
     * and discard; only setDestroy differs.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime, JobObjectRunListener jobObjectRunListener, boolean discard) throws Exception {
        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);

        Job job = jobObject.getJob();

        PhysicalToVmwareBootJob pluginJob = new PhysicalToVmwareBootJob();

        BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // fromVid may return null, for example when the job object has no savepoint; a null
        // savepoint id is then passed to selectSavepoint.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        // The repository comes from the selected savepoint and backup object, and its transporter
        // host becomes the source transporter of the plugin job.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
        TransporterHost sourceTransporter = backupRepository.getTransporterHost();
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);

        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = (Identifiable) InventoryUtils.getExisting(gr, targetLuInfo);
        // Unlike the target location above, the target VM is looked up with get, and a null result
        // is handled at setTargetVm, which then passes null.
        VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());

        // The target location must implement DiscoveryItemAware and hold a VmwareDiscoveryItem,
        // otherwise these casts throw ClassCastException.
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();

        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        // The disk mapping is keyed by strings and is converted to DiskMappingInfo entries for the
        // plugin; the NIC mapping is passed to the plugin as is.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        List<DiskMappingInfo> listDisk = createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject);

        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        JobOptions jobOptions = job.getJobOptions();
        // The target VM name is derived from the job type, the naming option, the backup object's
        // name and the job object's target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

        // The annotation holds the application name and a formatted timestamp; the null date
        // argument is passed to prettyDate as is.
        String annotation = Lang.get("physical.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // The VM is powered on if the job asks for it or if any VM verification is set. For
        // example, powerVmsOn false with a verification type other than NONE still gives true.
        boolean powerVmOn = jobOptions.getPowerVmsOn() || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
        // The target folder is optional; with no folder the MorId stays null and the plugin
        // receives a null folder in the mapping info.
        String targetVmFolderMorId = null;
        Folder folder = (Folder) InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            targetVmFolderMorId = folder.getMorId();
        }

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, targetVmFolderMorId, listDisk, vnicMapping);
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Each call gets a new random UUID, so a boot call and a later discard call for the same
        // job object carry different ids.
        String uuid = UUID.randomUUID().toString();

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) { // savepoint is encrypted but he password that had been used is not known anymore
            // An EventBecr002 alarm is raised first, and then the JobRunnerException stops the
            // request from being built.
            alarm(new EventBecr002(job, sourceItem, describe(job)));

            throw new JobRunnerException("Feature does not support");
        } else if (backupEncryptionInfo.isUseBackupEncryption()) { // savepoint is encrypted with password
            // Checks that the source transporter can be used with an encrypted savepoint before
            // the plugin job is assembled.
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
        }

        // setDestroy carries the discard flag, and the recovery type is always SYNTHETIC whatever
        // the job options hold.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(uuid)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setNumberOfCpus(jobObject.getNumberOfCpus())
                .setNumberOfCores(jobObject.getNumberOfCores())
                .setMemorySize(jobObject.getMemorySize())
                .setBackupObjectUuid(sourceItem.getUuid())
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(powerVmOn)
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
                .setDestroy(discard) // discard
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProxyTransporter(PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost()))
                .setBackupEncryptionInfo(backupEncryptionInfo);
        // The job object's stored custom state goes to the plugin; the custom state listener built
        // below is given the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // All listeners and the lock service below act with a system account rather than a user
        // account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);

        JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        PluginEventListener jobEventListener = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, null, InventoryTypeService.toVid(backupRepository), null);
        // Locks the plugin takes are owned by this job and tagged with the FLASH_BOOT reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jobEventListener)
                .setLockService(pluginLockService);
    }

    /**
     * Handles the result of a boot. Nothing happens unless the last plugin state is a
     * BackupRecoveryFinishedJobStateInfo. With no recovered VM id, a stopped run returns quietly;
     * otherwise the job object is marked FAILED and a JobRunnerException is thrown.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException, JobObjectServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                if (wasStopped) { // stopped
                    return; // ok, nothing for analyze
                }

                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.flashboot.no.vm2", srcInfo.getName()));
            }

            jobObject = gr.reattach(jobObject);
            try {
                final String targetVid = jobObject.getTargetLuVid();
                // The request pairs the recovered VM's MorId with the datacenter of the target
                // location, so the target location must also implement DatacenterAware.
                AccountVirtualMachineRequest accountRequest = (AccountVirtualMachineRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {

                        DiscoveryItemAware<VmwareDiscoveryItem> targetLu = (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils.getExisting(gr, targetVid);

                        String morId = finishedJob.getRecoveredVmIdentifier();
                        return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                    }
                });
                // When the VM is accounted, its vid is stored as the job object's target and the
                // status becomes RUNNING_VM; when the response has no VM, the status becomes
                // FAILED.
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine vm = accountResponse.getVm();
                if (vm != null) {
                    vm = gr.reattach(vm);
                    jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                    gr.save(jobObject); // store VM in jobObject
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
                } else {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                }

            } catch (Throwable t) {
                // Any failure while accounting or saving is wrapped in a JobRunnerException, which
                // runFlashBootExecute then turns into a failed response.
                throw new JobRunnerException(t);
            }
            // With a target recorded, pending edit changes are applied and saved in a write block
            // before returning. Without one, the no-VM error below is thrown after the FAILED
            // status set above.
            if (jobObject.getTargetVid() != null) {
                try {
                    JobObject finalJobObject = jobObject;
                    gr.write(() ->{
                        JobObject jo = gr.reattach(finalJobObject);
                        jo.applyEditChanges();
                        gr.save(jo);
                    });
                } catch (Exception e) {
                    throw new JobRunnerException(e);
                }
                return;
            }
            throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.flashboot.no.vm1", srcInfo.getName()));
        }
    }

    /**
     * Handles the result of a discard. A finished state with no recovered VM id means the boot is
     * gone: the VM may be removed from inventory, the target is cleared and the status becomes
     * DISCARDED. A finished state that still names a VM leaves the status at DISCARDING, and any
     * other state changes nothing.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject) throws JobObjectServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                jobObject = gr.reattach(jobObject);
                // check if any job needs the VM
                try {
                    VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
                    // This job is left out of the dependency check, so only other jobs that use
                    // the VM can block its removal.
                    GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL).setExcludeJob(jobObject.getJob());
                    GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
                    if (response.getBlockingJobs().isEmpty()) {
                        // The VM is only dropped from the inventory, using the INVENTORY_ONLY
                        // destroy type, and only when no other job blocks it.
                        DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest()
                                .setVirtualMachine(vm)
                                .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);
                        vmwareDiscoveryService.destroyVirtualMachine(destroyRequest);
                    }
                } catch (Throwable t) {
                    alerter.error(t); // continue , doesn't fail whole discard.. 
                }
                // The target is cleared and the status set to DISCARDED even when the dependency
                // check or the inventory removal failed above.
                jobObject.setTargetVid(null);
                gr.save(jobObject);
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
            } else {
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            }
        }
    }

    /**
     * Before the inherited close runs, the last plugin job is given the job object's current
     * target VM. This way the close call names the VM recorded by the boot analysis, not the one
     * known when the request was built. The cast assumes the last plugin job is a
     * PhysicalToVmwareBootJob.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                final VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((PhysicalToVmwareBootJob) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Post-run and cleanup runs share one weight constant, separate from the main run's weight.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PHYSICAL_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PHYSICAL_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT; // same as postRun
    }
}
