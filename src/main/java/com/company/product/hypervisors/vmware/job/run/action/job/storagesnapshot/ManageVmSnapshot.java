/*
 * Takes a hypervisor VM snapshot of each VM in a backup-from-storage-snapshot job, and cleans them
 * up after the run. run checks the job type and the two skip conditions, then runInternal walks
 * the VMs in the BackupFromStorageSnapshotInfo held by the run context. For each VM it loads the
 * inventory VM, chooses a differential tracking mode and runs a PrepareSnapshotForVmBackupJob
 * through the hypervisor plugin's JobService. Each per-VM failure goes to handleError, which
 * either drops the VM from the snapshot info or fails that VM's action. The same snapshot info
 * object collects each VM's differential response and snapshot callback data, and postRun passes
 * it to cleanupVmSnapshot.
 */
package com.company.product.hypervisors.vmware.job.run.action.job.storagesnapshot;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStorageSnapshotListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.PrepareSnapshotForVmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.vmware.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.AbstractManageVmSnapshot;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError300;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError301;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.product.services.job.run.processing.call.RunJobActionResponse.failed;
import static com.company.product.services.job.run.processing.call.RunJobActionResponse.skipped;
import static com.company.product.services.job.run.processing.call.RunJobActionResponse.succeeded;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.DatetimeUtils.getCurrentDatetime;
import static java.util.Collections.emptyList;

/**
 * With prototype scope, Spring builds a new instance for each lookup of this bean, so one run's
 * per-VM bookkeeping does not leak into another.
 */
@Component(ManageVmSnapshot.BEAN_NAME)
@Scope("prototype")
public class ManageVmSnapshot extends AbstractManageVmSnapshot implements SupportsPostRun {

    /**
     * The bean is registered under this name, which differs from the class name, so any lookup by
     * name must use this constant.
     */
    public static final String BEAN_NAME = "VmwareStorageSnapshotCreateVmSnapshot";

    @Autowired
    protected RunAsService runAsService;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected VolatileObjectService volatileObjectService;
    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    protected VmwareTransporterVmResolver vmwareTransporterVmResolver;
    /**
     * Builds the per-disk mapping that createVmSnapshot wraps in VmBackupMappingInfo for the
     * plugin.
     */
    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;
    /**
     * Picks the differential tracking mode, fallback action and reset flag for each VM from the
     * request built in getDifferentialMode.
     */
    @Autowired
    private VmwareDifferentialSelectionService differentialSelectionService;

    /**
     * Entry point for the action. Any Throwable that escapes, including one from
     * assertSupportedJob, becomes a failure marked as not retryable, unlike the outer catch in
     * runInternal, which leaves the retry flag unset.
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            // Gather necessary information
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Both skip checks run before the storage snapshot info is read, so a skipped action
            // never touches that info or any VM.
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return skipped();
            }

            if (isAllSourceVmTemplate(jobRunContext)) {
                return skipped();
            }

            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
            return runInternal(job, jobRunContext, storageSnapshotInfo);
        } catch (Throwable t) {
            alerter.error(t);
            return failed(t).setCanRetry(false);
        }
    }

    /**
     * Result rules: the action succeeds if at least one VM's plugin call succeeds. It fails only
     * when every VM failed. For example, with three VMs where one snapshot succeeds and two throw,
     * failedForAllVm ends false and the action returns succeeded, or stopped if the run was
     * stopped. If all three fail and one plugin result allows retry, handleActionFailed receives
     * false as its last argument.
     */
    private RunJobActionResponse runInternal(Job job, JobRunContext jobRunContext, BackupFromStorageSnapshotInfo storageSnapshotInfo) {
        try {
            Map<String, JobObject> sourceObjectMap = getSourceObjectMap(job);

            boolean failedForAllVm = true;
            boolean canRetryForSomeVm = false;
            for (Map.Entry<String, StorageSnapshotVmInfo> entry: storageSnapshotInfo.getVms().entrySet()) {
                StorageSnapshotVmInfo storageSnapshotVmInfo = entry.getValue();
                String sourceVid = storageSnapshotVmInfo.getVid();
                // Every VM in the snapshot info needs a matching job object keyed by its vid. A
                // vid with no entry gives null here, and the first use of sourceObject then
                // throws, which the outer catch turns into a failure of the whole action.
                JobObject sourceObject = sourceObjectMap.get(sourceVid);

                // Get source VM
                VirtualMachine sourceItem = getSourceVirtualMachine(sourceVid);
                String sourceVmName = sourceItem.getName();
                // A VM counts as a first run when its job object has no custom state yet. That
                // same custom state is later handed to the plugin in createVmSnapshot.
                storageSnapshotVmInfo.setFirstRun(sourceObject.getCustomState() == null);

                alerter.l7info(prefixedBy(job),
                        "storage.snapshot.services.jobrunner.job.action.vm.snapshot.create",
                        sourceVmName);

                // Determine whether or not to use differential mode
                GetDifferentialModeResponse differentialModeResponse;
                try {
                    differentialModeResponse = getDifferentialMode(job, sourceObject, sourceItem);
                    // An unsuccessful selection response is passed to handleError with canRetry
                    // false, so this VM always takes the failed path (EventError300).
                    if (!differentialModeResponse.isSuccess()) {
                        handleError(job, jobRunContext, storageSnapshotInfo, sourceVid, sourceVmName,
                                Lang.get("storage.snapshot.services.jobrunner.job.action.vm.select.differential.mode.failed"), false);
                        // Skipping to the next VM leaves failedForAllVm untouched, so this VM
                        // counts as failed.
                        continue;
                    }
                    storageSnapshotVmInfo.setDifferentialModeResponse(differentialModeResponse);
                } catch (Exception ex) {
                    alerter.error(ex);
                    handleError(job, jobRunContext, storageSnapshotInfo, sourceVid, sourceVmName,
                            Lang.get("storage.snapshot.services.jobrunner.job.action.vm.select.differential.mode.failed"), true);
                    continue;
                }

                // Create VM snapshot via plugin
                try {
                    ExtendedCallResult pluginResponse = createVmSnapshot(job, jobRunContext, sourceObject,
                            sourceItem, storageSnapshotVmInfo, differentialModeResponse);
                    // Success means a non-null result whose status is anything other than FAILED.
                    if (pluginResponse!=null && ExtendedCallResult.RESULT.FAILED!=pluginResponse.getResult()) {
                        failedForAllVm = false;
                    } else {
                        // A null plugin result gives a null reason and counts as not retryable.
                        String reason = pluginResponse == null ? null : Lang.get("storage.snapshot.services.jobrunner.job.action.vm.snapshot.create.failed");
                        boolean canRetry = pluginResponse == null ? false : pluginResponse.canRetry();
                        if (canRetry) {
                            canRetryForSomeVm = true;
                        }
                        handleError(job, jobRunContext, storageSnapshotInfo, sourceVid, sourceVmName, reason, canRetry);
                    }
                } catch (Exception ex) {
                    // An exception from the snapshot step is always treated as retryable, both for
                    // the final retry hint and in handleError.
                    canRetryForSomeVm = true;
                    handleError(job, jobRunContext, storageSnapshotInfo, sourceVid, sourceVmName, ex.getMessage(), true);
                    alerter.error(ex);
                }
            }

            // Finalize job status
            if (failedForAllVm) {
                return handleActionFailed(job, jobRunContext,
                        Lang.get("storage.snapshot.services.jobrunner.job.action.vms.snapshot.create.failed"),
                        !canRetryForSomeVm);
            }
            // A stop request overrides success: if any VM succeeded but the run was stopped, the
            // action reports stopped.
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(Utils.getDescription(t));
        }
    }

    /**
     * Loads the VM inside a read closure. Its discovery item and virtual disks are passed to
     * gr.initialize before the closure returns because later steps read both: license editions and
     * host info from the discovery item, and the disk mapping from the disks.
     */
    private VirtualMachine getSourceVirtualMachine(final String sourceVmVid) throws Exception {
        return (VirtualMachine) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceVmVid);
                gr.initialize(sourceItem.getDiscoveryItem());
                gr.initialize(sourceItem.getVirtualDisks());
                return (T) sourceItem;
            }
        });
    }

    /**
     * Builds a selection request as for a first attempt. The retry count is 0, neither retry flag
     * is set and the error history is empty, so each run makes one choice per VM. The requested
     * mode, fallback mode and fallback behavior come from the job options.
     */
    private GetDifferentialModeResponse getDifferentialMode(Job job, SourceObject sourceObject, VirtualMachine sourceItem) {
        JobOptions jobOptions = job.getJobOptions();
        // Whether the target already exists in inventory is passed to the selector, keyed by the
        // source object's target vid.
        boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());
        Boolean freeEsx = VmwareUtils.hasEsxFreeLicense(sourceItem.getDiscoveryItem()
                .getLicenseEditions());

        AbstractGetDifferentialModeRequest differentialModeRequest = new VmwareGetDifferentialModeRequest()
                .setFreeEsx(freeEsx)
                .setSourceVm(sourceItem)
                .setTargetExists(targetItemExists)
                .setJob(job)
                .setHvType(job.getHvType())
                .setActivity(activity)
                .setNextLastRetry(false)
                .setLastRetry(false)
                .setPluginCallErrorHistory(emptyList())
                .setRetryCount(0)
                .setRequestedMode(jobOptions.getDifferentialTrackingMode())
                .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior());
        return differentialSelectionService.getDifferentialMode(differentialModeRequest);
    }

    /**
     * Builds and runs one plugin job synchronously for one VM. It gathers host info, the disk
     * mapping, the target repository, the chosen differential settings, app-aware flags and a
     * localized start time, attaches the listeners, calls the plugin's JobService, and logs the
     * outcome with its duration. It returns the plugin result as is, possibly null, for
     * runInternal to judge.
     */
    private ExtendedCallResult createVmSnapshot(Job job,
                                                JobRunContext jobRunContext,
                                                JobObject sourceObject,
                                                VirtualMachine sourceItem,
                                                StorageSnapshotVmInfo storageSnapshotVmInfo,
                                                GetDifferentialModeResponse differentialModeResponse) throws Exception {
        // Gather info needed for plugin call
        JobOptions jobOptions = gr.reattach(job.getJobOptions());
        VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(
                sourceDi);

        Map<String, Boolean> vdiskMapping = dataCopyProcessingService.createDiskMapping(sourceObject, sourceItem);
        VmBackupMappingInfo mappingInfo = new VmBackupMappingInfo(vdiskMapping);
        String sourceVmName = sourceItem.getName();

        BackupRepository targetStorage = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);

        // Prepare plugin request data
        JobConstants.DIFF_TRACKING_MODE diffTrackingMode = differentialModeResponse.getDifferentialTrackingMode();
        JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction = differentialModeResponse.getDifferentialTrackingFallbackAction();
        boolean isResetCbt = differentialModeResponse.isResetHypervisorBeforeRun();
        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs both a job mode other than NONE and the flag enabled on this
        // VM's job object. For example, mode VSS_IGNORE_ERRORS with the flag on gives useAppAware
        // true and appAwareIgnoreErrors true. Any other non-NONE mode gives true and false, and
        // the flag off gives false and false.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && sourceObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

        DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
        // The timezone is read from a reattached copy of the job inside a read closure, and the
        // job start time is converted into it. The plugin therefore receives the start date in the
        // job's own zone, formatted in English with timestamp format 10, along with that format
        // string.
        String timeZone = (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Job localJob = gr.reattach(job);
                return (T) localJob.resolveTimezone();
            }
        });
        DateTime jobStart = DatetimeUtils.toTimezone(executionStartTime, timeZone);

        // Prepare plugin request
        PrepareSnapshotForVmBackupJob pluginJob = new PrepareSnapshotForVmBackupJob();
        // Each call gets a fresh random UUID, so the plugin job for every VM has its own id even
        // within one run.
        pluginJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setSourceHostInfo(sourceHostInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceVm(new JobObjectInfo(sourceItem.getMorId(), sourceVmName))
                .setTemplate(sourceItem.getVmTemplate())
                .setVmMappingInfo(mappingInfo)
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setDiffTrackingMode(diffTrackingMode)
                .setDiffTrackingFallbackAction(diffTrackingFallbackAction)
                .setResetCbt(isResetCbt)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setTimestampFormat(LocaleUtils.getTimestampFormat10());
        pluginJob.setCustomState(sourceObject.getCustomState());

        // Create listeners and plugin request
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
        JobProgressListener jpl = getProcessListener();
        JobStorageSnapshotListener snl = getStorageSnapshotListener(storageSnapshotVmInfo);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr,
                sourceObject, accountInfo);
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService,
                gr, runAsService, accountInfo, job, sourceDi, null, null, null, activity);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
                activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, sourceObject,
                null, null, null, null, null);
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        // The plugin polls this method reference, so a stop requested on the run context is seen
        // while the plugin job is still running.
        JobStopListener jobStopListener = jobRunContext::isStopped;

        ExecuteJobRequest pluginJobRequest = new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setJobStorageSnapshotListener(snl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(jobStopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);

        // Run plugin
        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
        JobService pluginJobService = holder.getJobService(job.getHvType());
        DateTime start = getCurrentDatetime();
        ExtendedCallResult pluginResponse = pluginJobService.execute(pluginJobRequest);
        // Wall-clock duration of the plugin call. For example, a start at 10:00:00.000 and an end
        // at 10:00:02.500 give 2500 ms, which is rendered in human-readable form in the log below.
        long durationMs = getCurrentDatetime().getMillis() - start.getMillis();

        // With a null result, the result, retry and reason fields are each logged as the localized
        // not-available text. Otherwise the reason is read from the result's reason info.
        alerter.l7info(prefixedBy(job),
                "storage.snapshot.services.jobrunner.job.action.vm.snapshot.finish",
                pluginResponse == null ? Lang.get("common.na") : pluginResponse.getResult(),
                pluginResponse == null ? Lang.get("common.na") : pluginResponse.canRetry(),
                pluginResponse == null ? Lang.get("common.na") : pluginResponse.getReasonInfo().getReason(),
                RenderingUtils.prettyMilliseconds(durationMs));

        return pluginResponse;
    }

    /**
     * Progress listener that does nothing. report and reportLogicalSteps return false,
     * getLastReport returns null and transport modes are dropped, so this action keeps no progress
     * of its own.
     */
    private JobProgressListener getProcessListener() {
        return new JobProgressListener() {
            @Override
            public boolean report(JobStateInfo info) {
                return false;
            }

            @Override
            public JobStateInfo getLastReport() {
                return null;
            }

            @Override
            public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {}

            public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
                return false;
            }
        };
    }

    /**
     * The plugin's snapshot callback writes into this VM's entry in the shared snapshot info,
     * which is the same object postRun later hands to cleanup.
     */
    private JobStorageSnapshotListener getStorageSnapshotListener(StorageSnapshotVmInfo storageSnapshotVmInfo) {
        return (snapshotId, snapshotName) -> storageSnapshotVmInfo.setOriginalSnapshotId(snapshotName);
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Weight of the main run phase, taken from a shared constant.
        return CommonConstants.STORAGE_SNAPSHOT_CREATE_VM_SNAPSHOT_ACTION_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // The cleanup phase has a fixed weight of 1.
        return 1;
    }

    /**
     * Cleanup phase. It applies the same skip rule as run but not the template check. Any error is
     * logged and swallowed, so it returns succeeded whenever it is not skipped, and a failed
     * cleanup never fails the job.
     */
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return skipped();
            }
            Job job = gr.reattach(jobRunContext.getJob());
            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
            cleanupVmSnapshot(job, storageSnapshotInfo);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return succeeded();
    }

    /**
     * Chooses between two outcomes for a failed VM. If the job options do not require failing when
     * a storage snapshot cannot be used, and the error is retryable, it raises EventError301 and
     * removes the VM from the snapshot info. Otherwise it fails the action for that source VM and
     * raises EventError300. For example, canRetry false always gives the second outcome. The
     * reason passed in may be null.
     */
    private void handleError(Job job,
                             JobRunContext jobRunContext,
                             BackupFromStorageSnapshotInfo storageSnapshotInfo,
                             String sourceVid,
                             String vmName,
                             String reason,
                             boolean canRetry) {
        if (!isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions()) && canRetry) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError301(job, vmName, reason));
            storageSnapshotInfo.removeVmInfo(sourceVid);
        } else {
            failedActionForSourceVm(jobRunContext, sourceVid);
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError300(job, vmName, reason));
        }
    }
}
