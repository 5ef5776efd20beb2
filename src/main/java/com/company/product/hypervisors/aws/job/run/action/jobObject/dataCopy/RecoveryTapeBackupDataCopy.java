/*
 * Recovers an AWS EC2 instance from tape-stored backup data by running one plugin data-copy call
 * per savepoint. run works out the savepoints on its first call and keeps them in the savepoints
 * list. It then loops over them, giving each one a slice of the progress range and a shared
 * aggregating listener, and hands each one to runBySavepoint. runBySavepoint locks resources,
 * builds the plugin request through preparePluginCall, opens the cartridge read activity, runs the
 * copy and closes the activity; when a savepoint continues past the current cartridge it selects
 * the next cartridge and calls itself again. On the last savepoint, analyzeTargetObject records
 * the recovered instance on the job object and closeLastPluginCall passes that instance to the
 * final plugin job, while postRun resets prepared resources before the standard post-run.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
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
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so the working fields below (the
 * savepoint list and the counters) are per instance rather than shared by every user of the bean.
 */
@Component("AwsRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractRecoveryDataCopy {

    // ===============================
    // Spring
    // ===============================

    @Autowired
    private SavepointService savepointService;

    /**
     * Used only by analyzeTargetObject to look up the recovered instance in the target account and
     * region.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * Shared by the exclusive target transporter lock and the plugin lock service that
     * preparePluginCall builds.
     */
    @Autowired
    private LockService lockService;

    /**
     * Supplies the tape-specific steps: savepoint calculation, resource locking, cartridge read
     * activity, cartridge switching and the post-run resource reset.
     */
    @Autowired
    private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected TapeLibraryService tapeLibraryService;

    // ===============================
    // Working
    // ===============================

    protected List<Savepoint> savepoints = new ArrayList<>();

    /**
     * Number of savepoints chosen for recovery, set on the first run call; the savepoints list can
     * hold one more entry than this because the last savepoint is also copied to the front.
     */
    private int recoverySpCount = 0;

    /**
     * Counts savepoint passes that ended OK or SKIPPED; it sets the progress slice of the next
     * pass and marks the last pass, which is the one where it equals recoverySpCount.
     */
    private int recoveredSpCount = 0;

    /**
     * True when exactly one savepoint was chosen; then no front copy is added, the only pass
     * counts as the last, and the plugin job is told it has a single recovery point.
     */
    private boolean singleSavepoint = false;

    // ===============================
    // Runs (actual running and helpers)
    // ===============================

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    /**
     * Only backup objects are accepted as the job object's source, and run checks this before
     * doing any work.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_OBJECT
    );

    /**
     * Returns STOPPED, FAILED or SUCCEEDED for the whole job object; any throwable caught here
     * gives a failed response marked retryable. The savepoints are calculated only when the
     * context has no RecoveryBackupFromTapeJobObjectState yet, and each finished savepoint is
     * removed from the list, so the list holds only savepoints still to run.
     */
    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            // Get required objects
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // The job type must be in SUPPORTED_JOB_TYPE, and the source type is checked right
            // after.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // First initialization of the recovery state
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            // The action state is absent only before the first calculation; calcRecoverySavepoints
            // stores it in the context, which is why it is read again after a successful call.
            if (recoveryState == null) {
                // Calculate the savepoints to recover
                RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
                // A failed calculation is returned before any savepoints or counters are set.
                if (response.isFail()) {
                    return response;
                }
                recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

                // Remember the savepoints which should be run
                savepoints.addAll(recoveryState.getSavepointsForRecovery());

                // Count the savepoints
                recoverySpCount = savepoints.size();
                singleSavepoint = recoverySpCount == 1;
                // With two or more savepoints the last one is also put at the front, so the loop
                // makes recoverySpCount + 1 passes; for [A, B, C] the list becomes [C, A, B, C],
                // and only the final pass, reached when recoveredSpCount is 3, counts as the last.
                if (savepoints.size() > 1) {
                    // Put a copy of the last savepoint at the beginning
                    savepoints.add(0, savepoints.get(savepoints.size() - 1));
                }

                // Start without the next savepoint flag
                request.getParentContext().setNextSavepoint(false);
            }

            // We need to account every savepoint progress
            JobObjectRunListener finalListener = request.getJobObjectRunListener();
            // The original listener is kept as finalListener so overall progress can be reported
            // to it directly after each savepoint, while the aggregated listener wraps it for the
            // per-savepoint copies.
            ProgressListener progressListener = finalListener.getProgressListener();

            // Create aggregating listener
            AggregatedJobObjectRunListener aggregatedListener = new AggregatedJobObjectRunListener(alerter, request.getJobObjectRunListener(), recoverySpCount);

            // Total amount of progress for every savepoint
            int spProgressSpan = savepoints.isEmpty() ? 0 : (progressListener.isHighPrecision() ? 10000 : 100) / recoverySpCount;

            // Process every savepoint
            for (Iterator<Savepoint> iterator = savepoints.iterator(); iterator.hasNext();) {
                // Check for stop between savepoints
                if (isStopped()) {
                    // Stop is checked only between savepoints; a copy already running learns of a
                    // stop through the plugin stop listener set in preparePluginCall.
                    return RunJobObjectActionResponse.stopped();
                }

                Savepoint savepoint = iterator.next();
                // Reattached on every pass so the custom-state checks below see the current job
                // object, not the one loaded before the loop.
                jobObject = gr.reattach(jobObject);
                // With no custom state, the pass logs the create-VM message; the numbered
                // savepoint message is logged when a custom state exists or there is only one
                // savepoint, so a single savepoint with no state logs both.
                if (jobObject.getCustomState() == null) {
                    alerter.l7info(
                            Options.prefixedBy(jobObject, savepoint),
                            "services.tape.job.action.run.sp.create.vm"
                    );
                }
                if (singleSavepoint || jobObject.getCustomState() != null) {
                    alerter.l7info(
                            Options.prefixedBy(jobObject, savepoint),
                            "services.tape.job.action.run.sp",
                            recoveredSpCount + 1,
                            recoverySpCount
                    );
                }
                // A single savepoint makes its only pass the last; otherwise the last pass is the
                // one after all recoverySpCount savepoints have been counted, which is the
                // trailing copy of the final savepoint.
                boolean lastSavepoint = singleSavepoint || recoveredSpCount == recoverySpCount;

                // Create new progress listener
                int progress = recoveredSpCount * spProgressSpan;
                // Each pass covers the range from recoveredSpCount * span to the next multiple,
                // where span is the full scale (10000 in high precision, else 100) divided by
                // recoverySpCount using integer division; with 3 savepoints at high precision the
                // span is 3333, so the first pass covers 0 to 3333.
                ProgressListener spProgressListener = progressListener.withSpan(progress, (recoveredSpCount + 1) * spProgressSpan);
                aggregatedListener.setProgressListener(spProgressListener);
                // The request carries the aggregated listener into runBySavepoint, so
                // preparePluginCall wires the plugin's progress to this savepoint's slice.
                request.setJobObjectRunListener(aggregatedListener);

                // Run one savepoint
                RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);
                // OK and SKIPPED both advance to the next savepoint; FAILED and STOPPED end run
                // with that response; any other result is thrown as unsupported and turns into a
                // retryable failure in the outer catch.
                switch (response.getResult()) {
                    case SKIPPED:
                    case OK:
                        // Set the next savepoint and continue
                        if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
                            request.getParentContext().setNextSavepoint(true);
                        }
                        // Removing the finished savepoint keeps only unfinished savepoints in the
                        // list.
                        iterator.remove();

                        // Close the entire plugin call after last savepoint
                        try {
                            // An error while closing the plugin call is logged but does not fail a
                            // savepoint whose data has already been copied.
                            if (lastSavepoint) {
                                closeLastPluginCall(jobObject);
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }

                        // Increase the counter
                        recoveredSpCount++;
                        progress = recoveredSpCount * spProgressSpan;
                        // Progress is reported at the end of the finished slice; at high precision
                        // with 4 savepoints each pass adds 2500, and the log shows that value
                        // divided by 100, so 25.0 after the first pass.
                        finalListener.reportProgress(progress);
                        alerter.l7info(
                                "services.jobrunner.jo.action.backup.done.sp",
                                savepoint.getUuid(), progress / 100f
                        );
                        break;

                    // The aggregated listener's data-copy step is closed before the failed or
                    // stopped response is passed up unchanged.
                    case FAILED:
                    case STOPPED:
                        // Stop everything
                        aggregatedListener.finishDataCopy();

                        // Return the response
                        return response;

                    default:
                        throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                }
            }

            // If no pass was counted, for example because the savepoint list was empty, the
            // data-copy step is marked skipped instead of finished.
            if (recoveredSpCount == 0) {
                // Skip the data copy
                aggregatedListener.skipStepDataCopy();
            } else {
                // Finish the data copy
                aggregatedListener.finishDataCopy();
            }

            // Return the response
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Alert about all errors
            alerter.error(t);

            // Return the response
            return RunJobObjectActionResponse
                    .failed(t)
                    .setCanRetry(true);
        }
    }

    /**
     * Runs the data copy for one savepoint, possibly across several cartridges. It locks
     * resources, prepares the plugin request, opens the cartridge read activity, runs the copy and
     * then closes the activity as finished or failed. When a failure comes from a savepoint left
     * incomplete on the current cartridge, it selects the next cartridge and repeats the whole
     * procedure by recursion. The recursion ends when a selection returns a non-OK response or the
     * copy ends in any other way.
     */
    private RunJobObjectActionResponse runBySavepoint(final RunJobObjectActionRequest request, Savepoint savepoint, final boolean lastSavepoint) {
        // Any throwable ends this savepoint as failed; the failure is retryable unless it is a
        // JobActionException whose own flag disables retry, like the one preparePluginCall throws
        // for a missing encryption password.
        try {
            // Select and lock job resources (try 1)
            RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
            if (!response.isOk()) {
                return response;
            }

            // Perform the data copy call
            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            final RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            // The transporter pair is read from the context's action state; the target transporter
            // may be null, which preparePluginCall accepts.
            final SelectAndLockTransportersResponse transporterDetectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            final TransporterHost sourceTransporter = transporterDetectionResponse.getSourceTransporter();
            final TransporterHost targetTransporter = transporterDetectionResponse.getTargetTransporter();
            final int disksToProcess = 1;
            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            // The plugin job service is chosen by the hypervisor type of the backed-up item.
            JobService pluginJobService = jobRunContext.getActionState(HypervisorPluginHolder.class)
                    .getJobService(sourceItem.getHvType());
            // The bandwidth state is optional; without it the plugin gets a null limit.
            final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            final TapeCartridge sourceCartridge = gr.reattach(recoveryState.getCurrentCartridge());
            // Tells whether this cartridge holds the final part of the current savepoint; the
            // plugin marks the recovery point as last only when this and lastSavepoint are both
            // true.
            boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(
                    recoveryState.getCurrentSavepoint(), sourceCartridge
            );

            alerter.l7info(
                    Options.prefixedBy(jobObject, savepoint, sourceCartridge),
                    "services.tape.job.run.by.sp",
                    lastSavepoint, lastSavepointPart
            );

            // The plugin request is built inside the readAndReturn closure from final locals; the
            // next-savepoint flag is read at this point, so it reflects what the previous pass
            // set.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Prepare the plugin call for updated job object
                    return (T)preparePluginCall(
                            jobObject, jobExecution, sourceTransporter, targetTransporter, jobRunContext.getJobRunStatistics().getJobStarted(),
                            disksToProcess, request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                            sourceCartridge, recoveryState.getCurrentSavepoint(), lastSavepoint, lastSavepointPart,
                            jobRunContext.isNextSavepoint()
                    );
                }
            });
            // The read activity opens only after the request is built, so an exception while
            // preparing, such as a missing encryption password, leaves no activity open.
            recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(
                    tapeCartridgeExecutionOrderState,
                    sourceCartridge,
                    getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo()
            );

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            response = createResponse(runDataCopyResponse);
            // For a result that is not a failure, the cartridge activity is finished only on OK or
            // STOPPED; a SKIPPED result returns without finishing it.
            if (!response.isFail()) {
                // Finish reading the cartridge only for succeeded or stopped copies
                if (response.isOk() || response.isStopped()) {
                    recoveryTapeBackupToVmJobService.finishReadingCartridge(
                            tapeCartridgeExecutionOrderState,
                            sourceCartridge,
                            recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                            getCurrentInitiator(jobRunContext),
                            jobRunContext.getInitiatedByInfo()
                    );

                    // This also runs after a stop, and analyzeTargetObject then accepts that no
                    // instance was recovered.
                    if (lastSavepoint) {
                        // Update the target object
                        analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
                    }
                }
                return response;
            }

            // Take the last plugin job state
            AwsEc2TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
            // Only a finished state of the tape recovery type is passed on; any other last state
            // gives null.
            if (runDataCopyResponse.getLastPluginJobState() != null
                    && runDataCopyResponse.getLastPluginJobState() instanceof AwsEc2TapeBackupRecoveryFinishedJobStateInfo) {
                jobStateInfo = (AwsEc2TapeBackupRecoveryFinishedJobStateInfo)runDataCopyResponse.getLastPluginJobState();
            }
            recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(
                    job,
                    jobObject,
                    jobStateInfo,
                    tapeCartridgeExecutionOrderState,
                    sourceCartridge,
                    recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                    getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo()
            );

            // Reset the next savepoint flag
            jobRunContext.setNextSavepoint(false);

            // Continue on another cartridge only if the savepoint was incomplete on this one
            if (!runDataCopyResponse.isFailedByIncompleteSavepoint()) {
                // Other failures are returned unchanged, after the cartridge activity has been
                // closed as failed and the next-savepoint flag cleared.
                return response;
            }

            // Try select a new cartridge (try 2)
            response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);
            // If no further cartridge can be selected, that response ends the savepoint; otherwise
            // the recursive call reads the current cartridge from the recovery state again and
            // reruns with the same savepoint and lastSavepoint flag.
            if (!response.isOk()) {
                return response;
            }

            // Recursive restart
            return runBySavepoint(request, savepoint, lastSavepoint);
        } catch (Throwable t) {
            // Log the error
            alerter.error(t);

            // Create the response
            return RunJobObjectActionResponse
                    .failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException)t).isCanRetry());
        }
    }

    /**
     * Fixed run weight that does not depend on the context; the post-run weight is 2.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    /**
     * Builds the plugin request for one savepoint on one cartridge. It resolves the target
     * account, region, instance, savepoint and encryption settings and fills an
     * AwsEc2TapeBackupRecoveryJob. It then attaches listeners for progress, custom state, volatile
     * objects, events, stop and locking. It throws a non-retryable JobActionException when the
     * encryption info reports that a password is still needed.
     */
    private ExecuteJobRequest preparePluginCall(
            JobObject jobObject,
            JobExecution jobExecution,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter,
            DateTime startTime,
            int disksToProcess,
            JobObjectRunListener jobObjectRunListener,
            @N Long bandwidthLimit,
            TapeCartridge tapeCartridge,
            Savepoint savepoint, boolean lastSavepoint, boolean lastSavepointPart, boolean nextSavepoint
    ) throws Exception {
        // Repo
        jobObject = gr.reattach(jobObject);
        final Job job = jobObject.getJob();
        final AwsEc2TapeBackupRecoveryJob pluginJob = new AwsEc2TapeBackupRecoveryJob();
        final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // All resources
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        // The target transporter is optional; when present it is converted along with an exclusive
        // lock object created for the recovery-run reason.
        AwsTransporterHostInfo targetTransporterInfo = targetTransporter == null ? null : AwsPluginDtoHelperService.toAwsPluginType(targetTransporter, alerter, TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        // The target region must exist, while the target instance may be null, in which case the
        // plugin job gets no target VM.
        Region targetRegion = InventoryUtils.getExisting(gr, targetLuInfo);
        Ec2Instance targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        AwsDiscoveryItem targetDi = targetRegion.getDiscoveryItem();
        // Built from the discovery item's name and access keys plus the region's UUID; the
        // volatile object listener later takes the region back from it.
        AwsAccountInfo targetHostInfo = new AwsAccountInfo(targetDi.getName(), targetDi.getAccessKey(), targetDi.getSecretAccessKey(), targetRegion.getUuid());
        // Savepoint
        Pair<String, Long> usi = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // The job object's savepoint id is used if set, otherwise null is passed; this selection
        // feeds the volume mapping and encryption info, while the plugin's source savepoint
        // identifier comes from the savepoint argument.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(usi == null ? null : usi.getTwo(), sourceItem, true);
        // Volume mapping
        Map<String, Boolean> volumeMapping = createVolumeMapping(job, jobObject, spSelectionResult);
        // NICs of new instance
        List<NicInfo> nicList = createNicInfoList(jobObject);

        JobOptions jobOptions = job.getJobOptions();
        final String targetVmName = jobOperationUtilityService
                .createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        // Target data encryption is on only for the NORMAL encryption mode, and magnetic EBS
        // volumes only for the FORCE_MAGNETIC mode.
        boolean useEncryption = JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode());
        boolean convertToMagneticEbsVolume = JobOptions.EBS_VOLUME_MODE.FORCE_MAGNETIC.equals(jobOptions.getEbsVolumeMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        // The job start is moved into the job's timezone and used both as a date and, formatted in
        // English, as a string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        Ec2InstanceInfo targetVm = null;
        if (targetItem != null) {
            targetVm = new Ec2InstanceInfo(targetItem.getInstanceId(), targetItem.getName());
        }

        String targetInstanceType = jobObject.getTargetInstanceType();

        Identifiable keyPair = InventoryUtils.get(gr, jobObject.getTargetKeyPairVid());
        String targetKeyPairName = keyPair == null ? null : keyPair.getName();

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
                spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId()
        );
        // A backup that is encrypted and still needs a password raises the EventBecr002 alarm and
        // fails with retry disabled, since a retry cannot supply the password.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }

        // Validate encryption on transporters
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            // Transporter compatibility is checked only for encrypted backups.
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // The job UUID is random on every call, the recovery type is always SYNTHETIC, and the
        // recovery point is marked last only when both lastSavepoint and lastSavepointPart hold.
        pluginJob
                // Common
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                // Source and target
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new Ec2InstanceInfo(targetItem.getInstanceId(), targetItem.getName()))
                .setSingleRecoveryPoint(singleSavepoint)
                .setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
                .setNetworkInterfaces(nicList)
                .setVolumeMapping(volumeMapping)
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
                .setNextSavepoint(nextSavepoint)
                // Options
                .setTargetInstanceName(targetVmName)
                .setTargetVm(targetVm)
                .setTargetInstanceType(targetInstanceType)
                .setTargetKeyPairName(targetKeyPairName)
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setConvertToMagneticEbsVolume(convertToMagneticEbsVolume)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10En()))
                // Custom
                .setBandwidthLimit(bandwidthLimit)
                // Profiling
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                // Encryption
                .setBackupEncryptionInfo(backupEncryptionInfo);
        // Set the custom state
        pluginJob.setCustomState(jobObject.getCustomState());
        // Create listeners
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        // All listeners are given the same BasicAccountInfo, created once here for this request.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        AwsJobVolatileObjectListener vol = new AwsJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, null, targetDi, null, targetHostInfo.getRegion(), activity);
        PluginEventListener jel = new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, null);
        // Locks that the plugin requests through this service are owned by the job and carry the
        // recovery-run reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
        // Return the request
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
     * Records the recovered instance on the job object after the last savepoint. Only a finished
     * tape recovery state is considered, and any other state returns with no change. Without a
     * recovered instance id, a stopped copy returns quietly and any other copy fails. With an id,
     * the instance is looked up in the target account and region and stored as the target if
     * found; finally the job object is saved with its edit changes applied, or the run fails when
     * no target is set.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        // Prepare the job runner result
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof AwsEc2TapeBackupRecoveryFinishedJobStateInfo)) {
            return;
        }
        AwsEc2TapeBackupRecoveryFinishedJobStateInfo finishedJob = (AwsEc2TapeBackupRecoveryFinishedJobStateInfo)lastJobState;
        // Update the target fields if required
        if (finishedJob.getRecoveredInstanceId() == null) {
            if (wasStopped) {
                return;
            }
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        } else {
            jobObject = gr.reattach(jobObject);
            try {
                final String finalTargetLuVid = jobObject.getTargetLuVid();
                // The region is loaded inside readAndReturn because the account request below
                // needs both the region and its discovery item after the closure returns.
                Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        Region result = InventoryUtils.getExisting(gr, finalTargetLuVid);
                        // Make sure account Region has all internal structures loaded
                        result.getDiscoveryItem().getId();
                        return (T)result;
                    }
                });
                AccountInstanceRequest accountRequest = new AccountInstanceRequest()
                        .setDi(targetRegion.getDiscoveryItem())
                        .setRegionUuid(targetRegion.getUuid())
                        .setInstanceId(finishedJob.getRecoveredInstanceId());
                // The instance is looked up by id in that account and region; a null result leaves
                // the target unchanged, so the check after the try uses any target that was set
                // earlier.
                AccountInstanceResponse accountResponse = awsDiscoveryService.accountInstance(accountRequest);
                Ec2Instance updatedInstance = accountResponse.getEc2Instance();
                if (updatedInstance != null) {
                    updatedInstance = gr.reattach(updatedInstance);
                    jobObject.setTargetVid(InventoryTypeService.toVid(updatedInstance));
                    // Save the target
                    gr.save(jobObject);
                }
            } catch (Throwable t) {
                // Any failure in the lookup or the save is wrapped as a JobRunnerException.
                throw new JobRunnerException(t);
            }
        }
        // Save the target if found
        if (jobObject.getTargetVid() != null) {
            try {
                final JobObject fjo = jobObject;
                // Edit changes are applied to a freshly reattached copy inside the write closure
                // and then saved.
                gr.write(()->{
                    JobObject jo = gr.reattach(fjo);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            // No target id at this point means the recovered instance could not be tied to the job
            // object, so the run fails.
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
    }

    /**
     * Before the base class closes the last plugin call, the last plugin job is given the target
     * instance from the job object, so the final call refers to the recovered instance. The cast
     * expects the last plugin job to be the AWS tape recovery job built by preparePluginCall.
     * Nothing changes when there is no last job, no target id or no instance found.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            JobObject jobObject = gr.reattach(sourceObject);
            if (jobObject.getTargetVid() != null) {
                Ec2Instance ec2Instance = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (ec2Instance != null) {
                    ((AwsEc2TapeBackupRecoveryJob)pluginJob).setTargetVm(new Ec2InstanceInfo(ec2Instance.getInstanceId(), ec2Instance.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    // ===============================
    // Post-run (after-job post run)
    // ===============================

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Errors while resetting prepared resources are only logged, so the standard post-run still
     * runs.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            recoveryTapeBackupToVmJobService.resetPreparedResources(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Do the standard post-run
        return super.postRun(request);
    }
}
