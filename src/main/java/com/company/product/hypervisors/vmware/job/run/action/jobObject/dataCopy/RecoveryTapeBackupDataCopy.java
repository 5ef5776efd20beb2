/*
 * Restores a VMware virtual machine from a backup kept on tape. It serves only jobs of type
 * RECOVERY_VMS_FROM_TAPE whose source object is a backup object, and works one savepoint at a
 * time. run gets the savepoint list from the recovery state in the job object context and calls
 * runBySavepoint for each savepoint in turn. runBySavepoint locks resources, builds a plugin job
 * request in preparePluginCall, records the cartridge read activity and passes the request to the
 * inherited runDataCopyCall. If a savepoint is incomplete on the current cartridge, it moves to
 * the next cartridge and retries the same savepoint. After the final pass, analyzeTargetObject
 * looks up the recovered VM and stores it as the job object's target, and postRun resets the
 * resources that the service prepared.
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
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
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
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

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
 * Prototype scope gives each lookup its own instance, so the savepoint list and counters below are
 * not shared between separately obtained instances.
 */
@Component("VmwareRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyVmware {

    @Autowired
    private SavepointService savepointService;

    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    @Autowired
    private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;


    /**
     * Passed to assertSupportedJob at the start of run, before any savepoint work is done.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
    /**
     * Passed to assertSupportedSourceType after the job object is reattached.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Savepoints still to process. run fills this list only when the recovery state is absent and
     * removes each entry once it ends OK or SKIPPED, so a later run call with the state already
     * present processes only the remaining entries.
     */
    protected List<Savepoint> savepoints = new ArrayList<>();
    /**
     * Count of savepoints taken from the recovery state, before the duplicate first entry is
     * added; it is the divisor for the progress span and the total shown in log messages.
     */
    private int recoverySpCount = 0;
    /**
     * Passes completed so far; it reaches recoverySpCount only on the final pass, so it drives
     * both the progress offset and the lastSavepoint test.
     */
    private int recoveredSpCount = 0;
    /**
     * True when exactly one savepoint is recovered; that single pass is then also the last one,
     * and the flag is sent to the plugin as the single recovery point.
     */
    private boolean singleSavepoint = false;

    /**
     * Processes the savepoints in list order and stops at the first FAILED or STOPPED result,
     * returning it after closing the aggregated data-copy step. Any exception, including an
     * unknown result type, becomes a retryable failure.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // A null state means the savepoints have not been computed for this job object;
            // calcRecoverySavepoints is expected to store the state in the context, which is why
            // it is read again below.
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            if (recoveryState == null) {
                RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
                if (response.isFail()) {
                    return response;
                }

                recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
                savepoints.addAll(recoveryState.getSavepointsForRecovery());

                recoverySpCount = savepoints.size();
                singleSavepoint = recoverySpCount == 1;
                // with several savepoints the last one is processed once more before all others
                if (savepoints.size() > 1) {
                    // Example: savepoints [A, B, C] become [C, A, B, C] while recoverySpCount
                    // stays 3, so C is processed first and again as the fourth pass.
                    savepoints.add(0, savepoints.get(savepoints.size() - 1));
                }

                // The first pass must not be flagged as continuing from a previous savepoint; the
                // flag is set to true only after a successful intermediate pass.
                request.getParentContext().setNextSavepoint(false);
            }

            JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
            ProgressListener progressListener = jobObjectRunListener.getProgressListener();
            // The aggregated listener is built on the original listener and told the savepoint
            // count; it then replaces the request's listener for every pass, with a new progress
            // span each time.
            AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(alerter, request.getJobObjectRunListener(), recoverySpCount);

            // Example: with 3 savepoints, each pass gets 100 / 3 = 33 points, or 10000 / 3 = 3333
            // with a high-precision listener. Integer division leaves the remainder unassigned.
            int spProgressSpan = (savepoints.isEmpty() ? 0 : (progressListener.isHighPrecision() ? 10000 : 100) / recoverySpCount);

            for (Iterator<Savepoint> iterator = savepoints.iterator(); iterator.hasNext(); ) {
                if (isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }

                Savepoint savepoint = iterator.next();
                jobObject = gr.reattach(jobObject);
                // A null custom state means no plugin pass has stored state for this job object
                // yet; the message for this case is logged before the first pass.
                if (jobObject.getCustomState() == null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp.create.vm");
                }
                if (singleSavepoint || jobObject.getCustomState() != null) {
                    alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp", recoveredSpCount + 1, recoverySpCount);
                }
                // With [C, A, B, C] and recoverySpCount 3, the flag is false for passes 0, 1 and 2
                // and true only on pass 3, when recoveredSpCount equals 3. With one savepoint,
                // singleSavepoint makes the only pass the last one.
                boolean lastSavepoint = singleSavepoint || recoveredSpCount == recoverySpCount;

                int progress = recoveredSpCount * spProgressSpan;
                // Each pass reports inside its own sub-range, for example pass 1 with a span of 33
                // reports within 33..66.
                ProgressListener spProgressListener = progressListener.withSpan(progress, (recoveredSpCount + 1) * spProgressSpan);
                aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
                request.setJobObjectRunListener(aggregatedJobObjectRunListener);

                RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);
                switch (response.getResult()) {
                    case SKIPPED:
                    case OK:
                        // nextSavepoint is set only when this savepoint's id differs from the id
                        // of the list's final entry. With [C, A, B, C], the passes for A and B set
                        // it, while both passes for C leave it unchanged.
                        if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
                            request.getParentContext().setNextSavepoint(true);
                        }

                        // Removing the entry is what lets a repeated run call skip savepoints that
                        // are already done.
                        iterator.remove();
                        // A failure while closing the last plugin call is only logged; the
                        // savepoint still counts as recovered and progress is reported.
                        try {
                            if (lastSavepoint) {
                                closeLastPluginCall(jobObject);
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }

                        recoveredSpCount++;
                        progress = recoveredSpCount * spProgressSpan;
                        jobObjectRunListener.reportProgress(progress);
                        // The log shows progress / 100 as a float; for example, a high-precision
                        // span of 3333 gives 33.33 after the first pass.
                        alerter.l7info("services.jobrunner.jo.action.backup.done.sp", savepoint.getUuid(), progress / 100f);
                        break;
                    case FAILED:
                    case STOPPED:
                        // The aggregated step is closed before the failure or stop is returned, so
                        // the data-copy step is not left open.
                        aggregatedJobObjectRunListener.finishDataCopy();
                        return response;

                    default:
                        // This exception is caught by the outer handler and returned as a
                        // retryable failure.
                        throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                }

            }

            // If no pass completed, for example when the list was already empty, the data-copy
            // step is reported as skipped rather than finished.
            if (recoveredSpCount == 0) {
                aggregatedJobObjectRunListener.skipStepDataCopy();
            } else {
                aggregatedJobObjectRunListener.finishDataCopy();
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Every error that escapes run is marked retryable, unlike in runBySavepoint, which
            // keeps the retry flag of a JobActionException.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Runs one plugin pass for a savepoint on the recovery state's current cartridge. It recurses
     * with the same savepoint whenever the plugin reports an incomplete savepoint and a next
     * cartridge can be selected.
     */
    private RunJobObjectActionResponse runBySavepoint(RunJobObjectActionRequest request, Savepoint savepoint, boolean lastSavepoint) {
        try {
            RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
            // When resource selection and locking do not return OK, the pass ends here with that
            // response and no cartridge activity is started.
            if (!response.isOk()) {
                return response;
            }

            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            TransporterHost sourceTransporter = detectionResponse.getSourceTransporter();
            TransporterHost targetTransporter = detectionResponse.getTargetTransporter();
            // Always one disk per plugin call for this recovery.
            int disksToProcess = 1;
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            TapeCartridge sourceCartridge = recoveryState.getCurrentCartridge();
            // Tells whether the current cartridge holds the last part of the current savepoint. It
            // is combined with lastSavepoint to decide whether the plugin treats this call as the
            // final recovery point.
            boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);

            alerter.l7info(Options.prefixedBy(jobObject, savepoint, sourceCartridge), "services.tape.job.run.by.sp", lastSavepoint, lastSavepointPart);

            // The plugin request reads several persistent objects, which is why it is built inside
            // the closure passed to gr.readAndReturn rather than inline.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, sourceTransporter,
                            targetTransporter, jobRunContext.getJobRunStatistics().getJobStarted(),
                            disksToProcess, request.getJobObjectRunListener(),
                            (bandwidthAllocationState == null) ? null : bandwidthAllocationState.getBandwidthLimit(), sourceCartridge, savepoint, lastSavepoint, lastSavepointPart, jobRunContext.isNextSavepoint());
                }
            });

            // The read activity starts only after the request is built, so an exception while
            // building leaves no open cartridge activity.
            recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState, sourceCartridge, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            response = createResponse(runDataCopyResponse);

            if (response.isFail()) {
                TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
                // The instanceof test alone already rejects null; the finished-state details are
                // passed to the failed-activity handler only when the plugin reported them.
                if (runDataCopyResponse.getLastPluginJobState() != null && runDataCopyResponse.getLastPluginJobState() instanceof TapeBackupRecoveryFinishedJobStateInfo) {
                    jobStateInfo = (TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
                }

                recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(job, jobObject, jobStateInfo, tapeJobState, sourceCartridge,
                        recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()), getCurrentInitiator(jobRunContext),
                        jobRunContext.getInitiatedByInfo());

                // After a failure, the next pass is not flagged as a continuation.
                jobRunContext.setNextSavepoint(false);

                // A savepoint split across cartridges fails as incomplete on the first one. When
                // the next cartridge is selected, the recursive call locks resources again and
                // reads the new current cartridge from the recovery state.
                if (runDataCopyResponse.isFailedByIncompleteSavepoint()) {
                    response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);

                    if (response.isOk()) {
                        // If selecting the next cartridge does not return OK, its response
                        // replaces the failure and continues to the checks below.
                        return runBySavepoint(request, savepoint, lastSavepoint);
                    }
                }
            }

            // The read activity is closed normally for stopped passes as well as successful ones.
            // The target VM is checked only on the last pass, where a stop without a recovered VM
            // is tolerated.
            if (response.isOk() || response.isStopped()) {
                recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState, sourceCartridge,
                        recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()), getCurrentInitiator(jobRunContext),
                        jobRunContext.getInitiatedByInfo());

                if (lastSavepoint) {
                    analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
                }
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Failures are retryable unless the error is a JobActionException that says otherwise.
            // For example, the missing-encryption-password error thrown in preparePluginCall is
            // created with canRetry false, so the job object is not retried.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight, independent of the context.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight for the post-run phase, independent of the context.
        return 2;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();

        if (pluginJob != null) {
            JobObject jobObject = gr.reattach(sourceObject);
            if (jobObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                // If the target vid no longer resolves to a VM, the plugin job keeps whatever
                // target it was built with.
                if (vm != null) {
                    ((TapeBackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }

        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the plugin job for one savepoint pass from the job options, the target location, the
     * transporters and the cartridge, and wraps it with fresh listeners and a lock service. It
     * throws a non-retryable JobActionException when the backup is encrypted and a password is
     * needed.
     */
    private ExecuteJobRequest preparePluginCall(SourceObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit, TapeCartridge tapeCartridge,
                                                Savepoint savepoint, boolean lastSavepoint, boolean lastSavepointPart, boolean nextSavepoint) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        TapeBackupRecoveryJobImpl pluginJob = new TapeBackupRecoveryJobImpl();

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        // The target location must expose a discovery item, and that item must be a VMware
        // discovery item, for the transporter VM resolution and target host info below.
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);

        // The target transporter VM is resolved only when there is a target transporter; otherwise
        // both the target transporter info and the discovery item passed to the volatile object
        // listener stay null.
        ResolveTransporterVmResponse targetTransporterVmResponse = (targetTransporter == null) ? null :
                vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter);
        VmwareTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // The disk and NIC mappings and the encryption info come from the savepoint selected by
        // the job object's savepoint vid, not from the savepoint parameter. The parameter supplies
        // only the source identifiers.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        JobOptions jobOptions = job.getJobOptions();

        // The target VM name is derived from the job type, the naming type, the source backup name
        // and the job object's target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                sourceItem.getName(), jobObject.getTargetName());

        String annotation = Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        String folderMorId = null;
        // With no folder in inventory, folderMorId stays null in the mapping info.
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }

        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId,
                folderMorId, vdiskMapping, vnicMapping);

        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        // Transfer encryption is on only for the NORMAL encryption mode; every other mode,
        // including null, turns it off.
        boolean useEncryption = JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode()) ? true : false;
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        // The start time is converted to the job's resolved timezone before it is sent to the
        // plugin, both as a date and as a formatted English string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());

        // An encrypted backup that still needs a password raises the EventBecr002 alarm and stops
        // with canRetry false, because retrying cannot supply the password.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }

        // Transporter compatibility is checked only for encrypted backups.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Each call gets a new random UUID. lastRecoveryPoint is true only when both flags are
        // true; for example, the final pass on a cartridge that does not hold the savepoint's last
        // part sends false.
        pluginJob
                .setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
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
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The job object's custom state is passed to the plugin, and the custom state listener
        // below writes changes back to the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.create();

        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                targetVmName, accountInfo, jobObjectRunListener);

        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService,
                accountInfo, job, null,
                targetDi, null, targetTransporterVmResponse == null ? null :
                targetTransporterVmResponse.getDiscoveryItem(), activity);

        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, targetVmName, null, null);
        // Plugin locks are owned by the job and use the REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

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
     * Uses the plugin's final state to find the recovered VM, looks it up through
     * accountVirtualMachine in the target location's datacenter and stores it as the job object's
     * target vid. It returns silently when the plugin state is not a finished tape recovery state,
     * or when a stopped pass produced no VM; otherwise a missing VM raises a JobRunnerException.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof TapeBackupRecoveryFinishedJobStateInfo)) {
            return;
        }

        TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) lastJobState;
        // A stopped pass may legitimately end without a VM, while a completed pass without one is
        // an error.
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return;
            } else {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            }
        }


        jobObject = gr.reattach(jobObject);

        try {
            String targetVid = jobObject.getTargetLuVid();
            // The target location is resolved inside the closure and must be datacenter-aware,
            // since the account request needs its datacenter.
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    String morId = finishedJob.getRecoveredVmIdentifier();
                    return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });

            AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);

            VirtualMachine vm = accountResponse.getVm();
            // When the lookup returns no VM, the previous target vid is kept, and the check below
            // decides whether that is enough.
            if (vm != null) {
                vm = gr.reattach(vm);
                jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                gr.save(jobObject);
            }
        } catch (Throwable t) {
            // Any lookup or save error is wrapped, so callers see only JobRunnerException.
            throw new JobRunnerException(t);
        }

        // Pending edit changes are applied only once a target VM is known; without one the
        // recovery is reported as having produced no VM.
        if (jobObject.getTargetVid() != null) {
            try {
                JobObject finalJobObject = jobObject;
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            // Errors from the reset are only logged, so the inherited post-run always executes.
            recoveryTapeBackupToVmJobService.resetPreparedResources(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return super.postRun(request);
    }
}
