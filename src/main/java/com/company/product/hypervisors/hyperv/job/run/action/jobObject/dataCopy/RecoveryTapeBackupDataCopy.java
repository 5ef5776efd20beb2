/*
 * Runs the data-copy step of a Hyper-V recovery from tape backup, rebuilding a VM from a backup
 * object one savepoint at a time. On first entry, run asks the tape recovery service for the
 * savepoints to restore, which it keeps in the job object's action state. run then gives each
 * savepoint a slice of the progress range and hands it to runBySavepoint. runBySavepoint locks
 * resources, builds the plugin request in preparePluginCall, reads the current cartridge and
 * recurses when a savepoint continues on another cartridge. After the last savepoint,
 * analyzeTargetObject records the recovered VM in inventory and closeLastPluginCall hands the
 * target VM to the plugin job. The bean is prototype-scoped, so its savepoint list and counters
 * belong to one instance and carry over between calls to run on it; postRun resets the prepared
 * resources.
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
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryJobImpl;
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
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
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
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToVmJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * HYPERV recovery from tape backup - savepoint copy step
 */
@Component("HypervRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyHyperv {

    @Autowired private SavepointService savepointService;
    @Autowired @Qualifier("HypervRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;
    @Autowired private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;
    @Autowired protected TapeCartridgeService tapeCartridgeService;
    @Autowired protected TapeLibraryService tapeLibraryService;

    /**
     * Savepoints still waiting to be processed. Each one that ends OK or SKIPPED is removed, while
     * FAILED or STOPPED leave it in place. The list is only filled when no
     * RecoveryBackupFromTapeJobObjectState exists yet. If run finds that state already present and
     * this list empty, the loop does nothing and the step is reported as skipped.
     */
    protected List<Savepoint> savepoints = new ArrayList<>();
    /**
     * Number of savepoints chosen for recovery, counted before the last one is copied to the
     * front. It is the divisor for each savepoint's progress slice and the target that
     * recoveredSpCount must reach to mark the last savepoint.
     */
    private int recoverySpCount = 0;
    /**
     * Savepoints finished with OK or SKIPPED. It is both the progress offset of the next slice and
     * the test for the last savepoint.
     */
    private int recoveredSpCount = 0;
    /**
     * True when exactly one savepoint was chosen. Every call then counts as the last savepoint,
     * and the plugin job is flagged as a single recovery point.
     */
    private boolean singleSavepoint = false;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_OBJECT
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {

            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // A null state means this is the first run for this job object, so the savepoints must
            // be calculated. A non-null state skips the calculation and leaves the instance fields
            // as they are.
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            if (recoveryState == null) {
                // calc savepoints for recovery
                RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
                if (response.isFail()) {
                    return response;
                }
                // Read again because calcRecoverySavepoints stores the state in the context
                // instead of returning it.
                recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

                savepoints.addAll(recoveryState.getSavepointsForRecovery());
                recoverySpCount = savepoints.size();
                singleSavepoint = (recoverySpCount == 1);
                // With chosen savepoints [A, B, C] the list becomes [C, A, B, C] while
                // recoverySpCount stays 3. The loop therefore makes four passes and processes the
                // newest savepoint both first and last.
                if (savepoints.size() > 1) {
                    // copy last savepoint to the first position
                    savepoints.add(0, savepoints.get(savepoints.size() - 1));
                }
                // Cleared before the loop. Only the OK and SKIPPED branch below sets it back to
                // true.
                request.getParentContext().setNextSavepoint(false);
            }

            JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
            ProgressListener progressListener = jobObjectRunListener.getProgressListener();
            // Wraps the caller's listener so that recoverySpCount savepoint runs are merged into
            // one data-copy step. The wrapper gets a fresh progress span before each pass.
            AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(alerter, request.getJobObjectRunListener(), recoverySpCount);
            // Each pass owns an equal share of the 100 (or 10000 in high precision) progress
            // units. With 3 savepoints at normal precision the share is 33, so the first pass
            // covers 0–33 and the second 33–66. The isEmpty guard avoids dividing when there is
            // nothing to process.
            int spProgressSpan = savepoints.isEmpty() ? 0 : (progressListener.isHighPrecision() ? 10000 : 100) / recoverySpCount;
            for (Iterator<Savepoint> iterator = savepoints.iterator(); iterator.hasNext(); ) {
                if (isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }

                Savepoint savepoint = iterator.next();
                jobObject = gr.reattach(jobObject);

                // The job object has no custom state until a plugin run stores one. The "create
                // VM" message is therefore logged only on the first pass, before any state is
                // saved.
                if (jobObject.getCustomState() == null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp.create.vm");
                }

                if (singleSavepoint || jobObject.getCustomState() != null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp", recoveredSpCount + 1, recoverySpCount);
                }
                // In the [C, A, B, C] example, recoveredSpCount reaches 3 only on the fourth pass.
                // Only the trailing copy of C counts as last, unless a single savepoint was
                // chosen.
                boolean lastSavepoint = singleSavepoint || recoveredSpCount == recoverySpCount;

                int progress = recoveredSpCount * spProgressSpan;
                ProgressListener spProgressListener = progressListener.withSpan(progress, (recoveredSpCount + 1) * spProgressSpan);
                aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
                request.setJobObjectRunListener(aggregatedJobObjectRunListener);
                // The request's listener is replaced on each pass, so runBySavepoint and the
                // plugin report through the wrapper scoped to this savepoint's span.
                RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);
                switch (response.getResult()) {
                    case SKIPPED:
                    case OK:
                        // The comparison runs before iterator.remove, while the list still holds
                        // its current last element. In the [C, A, B, C] example, the leading C has
                        // the same id as the tail, so the flag stays false after it. After A and
                        // after B the flag becomes true.
                        if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
                            request.getParentContext().setNextSavepoint(true);
                        }
                        // remove processed savepoint
                        iterator.remove();
                        try {
                            // Closing the plugin call runs only after the final savepoint. Any
                            // error it throws is logged and does not change the OK result.
                            if (lastSavepoint) {
                                closeLastPluginCall(jobObject);
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                        recoveredSpCount++;
                        // The progress value reported is the end of the slice just finished, e.g.
                        // 33 after the first of three savepoints at normal precision.
                        progress = recoveredSpCount * spProgressSpan;
                        jobObjectRunListener.reportProgress(progress);
                        alerter.l7info("services.jobrunner.jo.action.backup.done.sp", savepoint.getUuid(), progress / 100f);
                        break;
                    case FAILED:
                    case STOPPED:
                        // The data-copy step is closed on the wrapper before returning. The
                        // current savepoint is not removed, so it is still in the list if run is
                        // called again on this instance.
                        aggregatedJobObjectRunListener.finishDataCopy();
                        return response;
                    default:
                        throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                }
            }
            // Zero means the loop processed nothing, for example an empty savepoint list, so the
            // step is marked skipped instead of finished.
            if (recoveredSpCount == 0) {
                aggregatedJobObjectRunListener.skipStepDataCopy();
            } else {
                aggregatedJobObjectRunListener.finishDataCopy();
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Processes one savepoint from the current cartridge. The plugin result becomes the response.
     * When a plugin failure reports an incomplete savepoint, the method selects the next cartridge
     * and calls itself again for the same savepoint. That repeats until another outcome occurs or
     * the cartridge selection fails.
     */
    private RunJobObjectActionResponse runBySavepoint(final RunJobObjectActionRequest request, Savepoint savepoint, boolean lastSavepoint) {
        try {
            // lock resources for current Savepoint
            RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
            if (!response.isOk()) {
                return response;
            }

            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            // The plugin request always declares one disk to process.
            int disksToProcess = 1;
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            final TapeCartridge sourceCartridge = gr.reattach(recoveryState.getCurrentCartridge());
            // Decides whether the current cartridge holds the final part of the savepoint. This
            // value and lastSavepoint together decide the plugin's last-recovery-point flag.
            boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);
            alerter.l7info(Options.prefixedBy(jobObject, savepoint, sourceCartridge), "services.tape.job.run.by.sp", lastSavepoint, lastSavepointPart);

            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // All inputs are taken as they stand when the request is built. The listener
                    // passed here is the per-savepoint wrapper that run set on the request. A
                    // missing bandwidth state means no bandwidth limit.
                    return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            jobRunContext.getJobRunStatistics().getJobStarted(), disksToProcess, request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(), sourceCartridge,
                            recoveryState.getCurrentSavepoint(), lastSavepoint, lastSavepointPart, jobRunContext.isNextSavepoint());
                }
            });

            // The cartridge activity starts before the copy, so each outcome below ends it:
            // finishReadingCartridge for OK or STOPPED, finishReadingFailedCartridgeActivity for
            // FAILED.
            recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState, sourceCartridge, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            response = createResponse(runDataCopyResponse);

            if (!response.isFail()) {
                // A SKIPPED response returns without finishing the cartridge activity or analysing
                // the target VM.
                if (response.isOk() || response.isStopped()) {
                    recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState, sourceCartridge, recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                            getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
                    if (lastSavepoint) {
                        // Only after the last savepoint should a recovered VM exist. The stopped
                        // flag lets analyzeTargetObject accept a missing VM when the job was
                        // stopped.
                        analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
                    }
                }
                return response;
            }

            TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
            // The instanceof check also rejects null. The failed-cartridge activity receives null
            // when the plugin's last state is not a finished tape recovery state.
            if (runDataCopyResponse.getLastPluginJobState() != null && runDataCopyResponse.getLastPluginJobState() instanceof TapeBackupRecoveryFinishedJobStateInfo) {
                jobStateInfo = (TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
            }
            recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(job, jobObject, jobStateInfo, tapeJobState, sourceCartridge,
                    recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()), getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

            // Cleared on every failure, so the retry after a cartridge change is not flagged as
            // moving on to a new savepoint.
            jobRunContext.setNextSavepoint(false);
            // Only a failure caused by a savepoint being incomplete on this cartridge is recovered
            // here. Any other failure goes straight back to run, which stops the loop.
            if (!runDataCopyResponse.isFailedByIncompleteSavepoint()) {
                return response;
            }

            // savepoint continues on another cartridge
            response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);
            if (!response.isOk()) {
                return response;
            }

            return runBySavepoint(request, savepoint, lastSavepoint);
        } catch (Throwable t) {
            alerter.error(t);
            // Retries are allowed for any error except a JobActionException built as not
            // retryable. One example is the missing encryption password in preparePluginCall.
            return RunJobObjectActionResponse
                    .failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    /**
     * Fixed weight for the run phase, whatever the context. Compare the 2 returned for the
     * post-run phase.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Before the base class closes the plugin call, the last plugin job gets the target VM from
     * inventory, if the job object has one. The cast assumes the last plugin job is the
     * TapeBackupRecoveryJobImpl that preparePluginCall creates. Nothing changes when there is no
     * last job, no target vid, or no VM behind it.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            JobObject jobObject = gr.reattach(sourceObject);
            if (jobObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (vm != null) {
                    ((TapeBackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the plugin request for one savepoint part on one cartridge. It collects transporter,
     * target host, mapping, naming, encryption and option data into a TapeBackupRecoveryJobImpl,
     * then attaches new progress, custom-state, volatile-object, event, stop and lock listeners.
     * It throws when the backup is encrypted and a password is still needed.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener,
                                                @N Long bandwidthLimit, TapeCartridge tapeCartridge, Savepoint savepoint, boolean lastSavepoint, boolean lastSavepointPart,
                                                boolean nextSavepoint) throws Exception {

        // The job object and execution are loaded again here because this method runs inside the
        // closure passed to readAndReturn.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        TapeBackupRecoveryJobImpl pluginJob = new TapeBackupRecoveryJobImpl();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        TransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, targetTransporter);
        }

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // If the savepoint vid cannot be parsed, null is passed as the savepoint id to
        // selectSavepoint.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        HypervHost targetLu = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
        TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);

        // Target proxy transporter
        TransporterHost tProxyTransporter = HypervUtils.getProxyTransporter(gr, targetDi);
        TransporterHostInfo tTransporterHostInfo = null;
        if (tProxyTransporter != null) {
            if (tProxyTransporter.isActiveDirectConnect()) {
                if (targetTransporterInfo != null) {
                    targetTransporterInfo.setTransporterHostProxyInfo(tProxyTransporter.toTransporterHostProxyInfo());
                }
            } else {
                tTransporterHostInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);
            }
        }

        // The disk and NIC mappings come from the savepoint chosen above, so they describe that
        // savepoint's configuration.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);

        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(mappingResolver.resolveConfigFileTargetStorage(jobObject), vdiskMapping, vnicMapping);

        JobOptions jobOptions = job.getJobOptions();
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                sourceItem.getName(), jobObject.getTargetName());

        String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // Data encryption is turned on only for the NORMAL encryption mode, and thin conversion
        // only for FORCE_THIN. Every other mode leaves the flag false.
        boolean useEncryption = JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode());
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());
        // An encrypted backup without an available password raises an alarm event and throws a
        // JobActionException marked not retryable. runBySavepoint then returns a failed response
        // that cannot be retried.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is checked only when backup encryption is in use.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Each request gets a new random plugin job UUID, so every savepoint part, including one
        // restarted on another cartridge, is its own plugin job.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetProxyTransporter(tTransporterHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setSingleRecoveryPoint(singleSavepoint)
                .setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
                .setNextSavepoint(nextSavepoint)
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // IMPORTANT: set latest state:
        pluginJob.setCustomState(jobObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);
        PluginEventListener jel = new HypervJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter,
                targetVmName, null, null
        );
        // Plugin locks are owned by the job and tagged with the recovery-job-run reason.
        PluginLockService lockService = new PluginLockServiceImpl(alerter, runAsService, this.lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl).setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol).setJobStopListener(getPluginStopListener()).setJobEventListener(jel).setLockService(lockService);
    }

    /**
     * Runs after the last savepoint. It turns the recovered VM identifier reported by the plugin
     * into an inventory VM, stores its vid as the job object's target, then applies and saves the
     * job object's edit changes. It returns silently when the last state is not a finished tape
     * recovery state.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof TapeBackupRecoveryFinishedJobStateInfo)) {
            return;
        }

        TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) lastJobState;
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            // A stopped job may legitimately leave no VM. Otherwise a missing identifier fails the
            // step.
            if (wasStopped) { // no recovered VM is expected when the job was stopped
                return;
            }
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }

        // account VM
        jobObject = gr.reattach(jobObject);
        try {
            final String targetVid = jobObject.getTargetLuVid();
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<HypervDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    HypervDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();

                    // The Hyper-V VM object is built from the identifier inside the closure passed
                    // to readAndReturn, using the target host the job object points to.
                    Msvm_ComputerSystem hypervVm = HypervUtils.createVm(finishedJob.getRecoveredVmIdentifier(), gr, (HypervHost) targetLu);
                    return (T) new AccountVirtualMachineRequest(hypervVm, discoveryItem, (HypervHost) targetLu);
                }
            });

            VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
            // Accounting failures are tolerated only when the inventory already holds a target VM.
            // If none exists, the discovery error is rethrown and wrapped below.
            try {
                AccountVirtualMachineResponse accountResponse = hypervDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    // The job object is repointed at the accounted VM and saved at once, so later
                    // steps see the new target vid.
                    jobObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(jobObject);
                    targetItem = updatedVm;
                }
            } catch (HypervDiscoveryServiceException e) {
                if (targetItem == null) {
                    throw e;
                } else {
                    alerter.error(e);
                }
            }
        } catch (Throwable t) {
            // Every error from the accounting block, including the rethrown discovery exception,
            // reaches the caller as a JobRunnerException.
            throw new JobRunnerException(t);
        }

        if (jobObject.getTargetVid() != null) {
            try {
                final JobObject finalJobObject = jobObject;
                // The job object is loaded again inside the write closure before its edit changes
                // are applied and saved.
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            // No target vid after accounting means no VM can be linked to the job object, so the
            // step fails.
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
    }

    /**
     * Resource reset errors are only logged, so the base post-run always runs.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            recoveryTapeBackupToVmJobService.resetPreparedResources(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return super.postRun(request);
    }

}
