/*
 * Runs one phase of a job object's real-time replication as a plugin data copy and keeps the
 * transporters and load it acquires across phases. The first run registers transporter load and
 * selects and locks a source and a target transporter; later runs reuse them for as long as
 * transporters is non-null. Each run builds the plugin request inside a closure passed to
 * readAndReturn, runs it through the inherited data copy call, and hands the result to
 * replicationService to analyse the target. Only cleanup unlocks the transporters and removes the
 * load, and the prototype scope gives each job object its own instance holding this state.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.hypervisors.shared.vmware.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The copy phases of a VM's real-time replication. The initial phase makes (or updates) the
 * replica with a full copy of the VM; the sync phase copies what changed meanwhile and starts the
 * real-time session of the VM's data capture. Both run as one replication plugin call on the
 * transporters chosen and locked by the initial phase, which are kept until cleanup; the target
 * transporter then serves the journal service.
 */
@Component("ReplicationAction")
@Scope("prototype")
public class ReplicationAction extends AbstractDataCopy {

    /**
     * A phase of the copy: the job object's request, and whether it is the sync phase.
     */
    public static class ReplicationRequest {
        private final RunJobObjectActionRequest request;
        private final boolean syncPhase;

        public ReplicationRequest(RunJobObjectActionRequest request, boolean syncPhase) {
            this.request = request;
            this.syncPhase = syncPhase;
        }

        public RunJobObjectActionRequest getRequest() {
            return request;
        }

        public boolean isSyncPhase() {
            return syncPhase;
        }
    }

    /**
     * The outcome of a phase, and the target transporter it ran on (null when none was chosen).
     */
    public static class ReplicationResponse {
        private final RunJobObjectActionResponse runJobObjectActionResponse;
        /**
         * Set from the transporters that are held; run passes null whenever none are held.
         */
        private final TransporterHost targetTransporter;

        public ReplicationResponse(RunJobObjectActionResponse runJobObjectActionResponse, TransporterHost targetTransporter) {
            this.runJobObjectActionResponse = runJobObjectActionResponse;
            this.targetTransporter = targetTransporter;
        }

        public RunJobObjectActionResponse getRunJobObjectActionResponse() {
            return runJobObjectActionResponse;
        }

        public TransporterHost getTargetTransporter() {
            return targetTransporter;
        }
    }

    @Autowired
    private VmwareTransporterSelectionService transporterSelectionService;

    @Autowired
    private VmwareReplicationService replicationService;

    @Autowired
    private VmwareDifferentialSelectionService differentialSelectionService;

    @Autowired
    private TransporterService transporterService;

    /**
     * The transporters of the replication and the load registered for them, kept from the initial
     * phase until cleanup.
     */
    private SelectAndLockTransportersResponse transporters;
    /**
     * Load granted to this source object by registerJobRun. It is registered at most once until
     * cleanup clears it, even when transporter selection fails and run tries again.
     */
    private LoadResult loadResult;
    /**
     * Context of the most recent run, kept so that cleanup can close that run's plugin call for
     * the same source object.
     */
    private JobObjectRunContext jobObjectRunContext;

    /**
     * The plain action entry point always runs the initial, non-sync phase and drops the target
     * transporter from the result.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        return run(new ReplicationRequest(request, false)).getRunJobObjectActionResponse();
    }

    /**
     * Selects transporters only when none are held, then builds and runs the plugin data copy and
     * lets replicationService inspect the target using the stopped and failed flags of the
     * response. Any throwable, including one from selection or from building the request, becomes
     * a failed response that still carries the target transporter when transporters are held.
     */
    public ReplicationResponse run(ReplicationRequest replicationRequest) {
        RunJobObjectActionRequest request = replicationRequest.getRequest();
        // Stored before anything can fail, so cleanup can close the plugin call even when this run
        // throws.
        jobObjectRunContext = request.getContext();
        try {
            // Held transporters are reused across phases; a selection that fails, stops or throws
            // leaves this null, so the next run selects again.
            if (transporters == null) {
                RunJobObjectActionResponse selection = selectAndLockTransporters(request);
                // A stopped or failed selection returns at once with no target transporter; the
                // response keeps the canRetry flag that selection set.
                if (!selection.isOk()) {
                    return new ReplicationResponse(selection, null);
                }
            }
            JobRunContext jobRunContext = request.getParentContext();
            // Both phases use the job's start time, not the time of this run, for the plugin
            // request and for the analysis.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(
                    createDataCopyRequest(request, executionStartTime, replicationRequest.isSyncPhase()));
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Runs after every copy, whatever its outcome; the flags tell the analysis how the
            // copy ended.
            replicationService.analyzeRealtimeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                    jobObjectRunContext.getSrcInfo(), response.isStopped(), response.isFail());
            return new ReplicationResponse(response, transporters.getTargetTransporter());
        } catch (Throwable t) {
            alerter.error(t);
            return new ReplicationResponse(RunJobObjectActionResponse.failed(t), transporters == null ? null : transporters.getTargetTransporter());
        }
    }

    /**
     * Closes the last plugin call and releases the transporters and their load.
     */
    public void cleanup() {
        // Closing the plugin call has its own guard, so a failure there still lets the
        // transporters and the load be released below.
        try {
            if (jobObjectRunContext != null) {
                closeLastPluginCall(jobObjectRunContext.getSourceObject());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        if (transporters != null && transporters.getLockContainers() != null) {
            transporters.getLockContainers().forEach(transporterService::unlock);
        }
        // Clearing transporters makes the next run select and lock again, so the same instance can
        // run again after cleanup.
        transporters = null;
        if (loadResult != null) {
            // Removes the granted load and cancels any load request still waiting under the same
            // request id; clearing loadResult makes the next selection register a new one.
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
            transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
            loadResult = null;
        }
    }

    /**
     * Registers load once, then asks the selection service to choose and lock both a source and a
     * target transporter for this single source object. It passes the job, the registered load,
     * the parent context's TransporterDetectionResponse and a stop listener, and keeps the
     * response in transporters only when selection succeeds.
     */
    private RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        Job job = context.getJob();
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        if (loadResult == null) {
            // Only one request description is registered, for this object, so the first element of
            // the result list is its load.
            loadResult = transporterService.registerJobRun(new RegisterJobRunRequest(job, CollectionUtils.arl(
                    new RequestDescription(sourceObject.getName(), sourceObject.getId()).setVid(InventoryTypeService.toVid(sourceObject)))))
                    .getList().get(0);
        }
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // Counts at least one disk: a VM with a null or empty disk list counts as 1, and one with
        // 3 disks as 3.
        int diskCount = Math.max(1, sourceVm.getVirtualDisks() == null ? 1 : sourceVm.getVirtualDisks().size());
        SelectAndLockTransportersResponse response = transporterSelectionService.selectAndLockTransporters(new SelectAndLockTransportersRequest()
                .setSrcInfo(context.getSrcInfo())
                .setSourceObject(sourceObject)
                .setSourceObjects(Collections.singletonList(sourceObject))
                .setHvType(job.getHvType())
                .setLockSourceTransporter(true)
                .setLockTargetTransporter(true)
                .setDiskCount(diskCount)
                .setTransporterDetectionResponse(request.getParentContext().getActionState(TransporterDetectionResponse.class))
                .setTransporterLoadResult(loadResult)
                .setJob(job)
                .setJobType(job.getType())
                .setActivity(activity)
                .setTargetStorageVid(sourceObject.getTargetStorageVid())
                .setStopListener(context::isStopped));
        // Stopped is checked before failed, so a selection that is both is reported as stopped.
        if (response.isStopped()) {
            return RunJobObjectActionResponse.stopped();
        }
        if (response.isFailed()) {
            // The failed response copies canRetry from selection, so the caller can decide whether
            // to run again.
            return RunJobObjectActionResponse.failed().setCanRetry(response.isCanRetry());
        }
        transporters = response;
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Builds the RunDataCopyRequest. It takes the plugin job service for the source hypervisor
     * type from the run's HypervisorPluginHolder and prepares the plugin's ExecuteJobRequest
     * inside a readAndReturn closure, which loads the job, its options and the source VM, chooses
     * the differential mode and creates the listeners.
     */
    private RunDataCopyRequest createDataCopyRequest(RunJobObjectActionRequest request, DateTime executionStartTime, boolean syncPhase) throws Exception {
        JobObjectRunContext context = request.getContext();
        JobObject jobObject = (JobObject) context.getSourceObject();
        // Relies on CreatePluginJobServiceInstance having run earlier in the job run; when the
        // holder is missing, the next line throws and run turns that into a failed response.
        HypervisorPluginHolder holder = request.getParentContext().getActionState(HypervisorPluginHolder.class);
        JobService pluginJobService = holder.getJobService(context.getSrcInfo().getHvType());
        JobExecution jobExecution = gr.get(JobExecution.class, request.getParentContext().getJobExecutionId());
        // Lets the plugin poll whether the job object has been stopped.
        JobStopListener stopListener = context::isStopped;

        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                JobObject localJobObject = gr.reattach(jobObject);
                Job job = localJobObject.getJob();
                JobOptions jobOptions = job.getJobOptions();
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());
                gr.initialize(sourceItem.getDiscoveryItem());
                gr.initialize(sourceItem.getVirtualDisks());
                String replicaName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                        sourceItem.getName(), localJobObject.getTargetName());
                // Asks for the differential tracking mode as a first attempt, with no retries and
                // no earlier plugin errors. The requested mode, fallback mode and fallback
                // behaviour come from the job options, along with whether the target already
                // exists.
                GetDifferentialModeResponse differentialMode = differentialSelectionService.getDifferentialMode(
                        new VmwareGetDifferentialModeRequest()
                                .setFreeEsx(VmwareUtils.hasEsxFreeLicense(sourceItem.getDiscoveryItem().getLicenseEditions()))
                                .setSourceVm(sourceItem)
                                .setTargetExists(InventoryUtils.exists(gr, localJobObject.getTargetVid()))
                                .setJob(job)
                                .setHvType(job.getHvType())
                                .setActivity(activity)
                                .setNextLastRetry(false)
                                .setLastRetry(false)
                                .setPluginCallErrorHistory(Collections.emptyList())
                                .setRetryCount(0)
                                .setRequestedMode(jobOptions.getDifferentialTrackingMode())
                                .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                                .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior()));

                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService,
                        sourceItem.getName(), replicaName, accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                // App-aware processing needs both a job mode other than NONE and the object's own
                // flag, and errors are ignored only in VSS_IGNORE_ERRORS mode. For example,
                // VSS_IGNORE_ERRORS with the object's flag off makes both values false.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(jobOptions.getApplicationAwareMode())
                        && localJobObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(jobOptions.getApplicationAwareMode());

                // Passes the locked source and target transporters, so transporters must already
                // be set here; the last argument tells the plugin whether this is the sync phase.
                ExecuteJobRequest executeJobRequest = replicationService.prepareReplicationPluginCall(activity, executionStartTime, job,
                        jobExecution, jobOptions, localJobObject, sourceItem, replicaName, transporters.getSourceTransporter(),
                        transporters.getTargetTransporter(),
                        dataCopyProcessingService.determineProcessedDiskCount(false, transporters.getAllocatedLoad(), 0), false, context.isSkipSwap(), context.isSkipUnusedBlocks(),
                        differentialMode.getDifferentialTrackingMode(), differentialMode.getDifferentialTrackingFallbackAction(),
                        differentialMode.isResetHypervisorBeforeRun(), progressListener, customStateListener, stopListener, null,
                        useAppAware, appAwareIgnoreErrors, false, syncPhase);
                executeJobRequest.setJobSessionListener(new JobSessionListenerImpl(alerter, runAsService, gr, jobObject, accountInfo));
                return (T) executeJobRequest;
            }
        });

        // Bundles the plugin request with the job service and the context that the inherited data
        // copy call needs.
        return new RunDataCopyRequest()
                .setSrcInfo(context.getSrcInfo())
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(context);
    }
}
