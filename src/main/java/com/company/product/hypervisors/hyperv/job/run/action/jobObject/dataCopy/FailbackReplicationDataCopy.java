/*
 * Runs the data-copy step of a replica failback job for one job object on Hyper-V. run checks the
 * job type and builds a plugin replication request from state that earlier actions stored in the
 * run contexts: plugin holder, transporter selection, differential mode and bandwidth. It executes
 * the request and may rebuild and re-run it once if a VM is detected or an invalid disk mapping
 * error is found. When the run succeeds or is stopped, the replication service analyses the
 * target, and any savepoint UUIDs it returns are kept on the job object context. runCount lives on
 * each prototype instance, grows with every run call and feeds the disk count of later requests.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes each bean lookup a new instance, so runCount and the inherited per-call
 * fields belong to one instance and are not shared by other lookups.
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyHyperv {

    public static final String BEAN_NAME = "HypervFailbackReplicationDataCopy";

    //Initialized beans.
    @Autowired
    private HypervReplicationService replicationService;

    //Variables.
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    /**
     * Number of completed run calls on this instance, counted whether they succeeded, failed or
     * threw; the first request is built with 0, and a second run on the same instance passes 1
     * into the disk count.
     */
    private int runCount = 0;

    //Run.
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The outer try/finally makes runCount grow even when the inner catch returns a failed
        // response.
        try {
            // Anything thrown below, including by the job type assertion, is turned into a failed,
            // retryable response instead of propagating to the caller.
            try {
                //Variables.
                Job job = request.getContext().getJob();

                // REPLICA_FAILBACK is the only type in the supported set.
                assertSupportedJob(job, SUPPORTED_JOB_TYPE);

                JobRunContext jobRunContext = request.getParentContext();
                JobObjectRunContext jobObjectRunContext = request.getContext();
                // Taken once and passed both to request building and to analyzeTargetObject, so a
                // re-run inside runInternal and the later analysis use the same start time.
                DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

                RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext, executionStartTime, request);
                RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

                //Analyze replication task state.
                if(response.isOk() || response.isStopped()) {
                    // A stopped run is analysed too, with the stopped flag passed through, so a
                    // partial result can still yield savepoints.
                    String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, request.getContext().getSourceObject(),
                            jobObjectRunContext.getSrcInfo(), response.isStopped());

                    // A null result leaves any UUIDs already stored untouched.
                    if(savepointUuidList != null) {
                        // The first non-null result is set directly; results from later runs on
                        // the same context are appended with addTemporarySavePointUuids.
                        if (request.getContext().getTemporarySavePointUuids() == null) {
                            request.getContext().setTemporarySavePointUuids(savepointUuidList);
                        } else {
                            request.getContext().addTemporarySavePointUuids(savepointUuidList);
                        }
                    }
                }

                return response;
            } catch (Throwable t) {
                alerter.error(t);

                // Marked retryable, so a failure here does not by itself end processing of the
                // object.
                return RunJobObjectActionResponse.failed(t).setCanRetry(true);
            }
        } finally {
            runCount++;
        }
    }

    /**
     * Makes at most two data copy calls and returns the last response.
     */
    private RunDataCopyResponse runInternal(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext,
                                            DateTime executionStartTime,
                                            RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
        //Prepare data copy request.
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);

        //Run data copy.
        RunDataCopyResponse response = runDataCopyCall(request);

        // A differential error goes only to prohibitRetryOnDifferentialError, and neither
        // detection check below runs for it.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)){
            //Prohibit retry on differential error.
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            //Detect VM.
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            // The checks are exclusive: invalid disk mapping is tested only when detectVm returns
            // false. The second response is returned without being checked again, which caps the
            // calls at two.
            if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response)) {
                //Run data copy one more time if VM was detected.
                request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
                // The request is rebuilt rather than reused, so getLastFailureReason is read again
                // after the first call and can change the disk count.
                response = runDataCopyCall(request);
            } else if (dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                //Run data copy one more time if invalid disk mapping error was detected.
                request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
                response = runDataCopyCall(request);
            }
        }

        return response;
    }

    /**
     * Collects the plugin job service, disk count, listeners and replication parameters into one
     * RunDataCopyRequest; the plugin request itself is prepared inside a gr.readAndReturn closure.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext, JobRunContext context,
                                                     DateTime executionStartTime,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     final RunJobObjectActionRequest request) throws Exception {
        //Initialize plugin call.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        // The transporter selection and differential mode states must already be stored by earlier
        // actions, because they are dereferenced directly; only BandwidthAllocationState may be
        // absent.
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The first argument is true only when the previous plugin failure was
        // GENERIC_TRANSPORTER_ERROR; with the allocated load and runCount, it decides how many
        // disks this call processes.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);

        //Prepare plugin call request.
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        // The same stop listener goes to the quiescing service and to the plugin call.
        final JobStopListener stopListener = getPluginStopListener();

        // The execution is loaded before the closure and captured by it.
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // The closure's return value is cast to the caller's type, here ExecuteJobRequest.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = context.getJob();
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                //Create listeners.
                JobObject jobObject = gr.reattach(request.getContext().getSourceObject());
                // The source VM must exist, while the target is looked up with get and may come
                // back null; getFailbackName handles the null.
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
                JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
                // App-aware processing runs only when the job mode is not NONE and the object
                // enables it. Errors are ignored only when app-aware processing is on and the mode
                // is VSS_IGNORE_ERRORS.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
                String targetName = getFailbackName(sourceItem, targetItem);
                JobProgressListenerImpl processListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, request.getJobObjectRunListener());

                JobCustomStateListenerImpl customStateListener =
                        new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

                // An AgentHolder state on the context marks an installed agent.
                boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);

                // The quiescing service is set up only when an agent is present; otherwise null is
                // passed in its place below.
                if (agentInstalled) {
                    //VSS.
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);

                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }

                // When no bandwidth state was stored, the limit is passed as null.
                return (T)replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION,
                        executionStartTime, job, jobExecution, job.getJobOptions(), jobObject, sourceItem, targetName, detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(), disksToProcess, false,
                        jobObjectRunContext.isSkipSwap(),
                        false, differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(),
                        processListener, customStateListener, stopListener, bandwidthAllocationState == null ? null :
                                bandwidthAllocationState.getBandwidthLimit(),
                        agentInstalled ? quiescingService : null,
                        useAppAware, appAwareIgnoreErrors);
            }
        });

        // Bundles source info, the prepared plugin request, the hypervisor-specific job service
        // and the context for runDataCopyCall.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);

        return runDataCopyRequest;
    }

    /**
     * Applies the target to the last plugin job before the superclass closes the call, so the
     * target is set by the time the close logic runs.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * The target VM's name is used when it has one. Otherwise the source's original name is used
     * if original info exists, else the source name plus the localized failback suffix. Example:
     * with no target VM, no original info and a source named web01, the result is web01 followed
     * by the text for services.job.utils.failback.
     */
    private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
        String vmName = targetVm != null ? targetVm.getName() : null;

        if (vmName == null) {
            OriginalInfo originalInfo = sourceVm.getOriginalInfo();
            // When original info exists but its name is null, null is returned and no suffix is
            // added.
            vmName = originalInfo != null ? originalInfo.getName() : sourceVm.getName() +
                    Lang.get("services.job.utils.failback");
        }

        return vmName;
    }
}
