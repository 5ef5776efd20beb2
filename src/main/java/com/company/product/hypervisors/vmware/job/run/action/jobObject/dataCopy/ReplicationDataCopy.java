/*
 * Runs the data copy step for one job object of a replication job whose source is either a VM or a
 * backup object. run delegates to runInternal. runInternal builds a plugin request via
 * createDataCopyRequest and executes it through the inherited runDataCopyCall. If a corrupted
 * savepoint, or for VMs an invalid disk mapping, is detected, it rebuilds the request and reruns
 * once; a differential error instead prohibits retry. The per-instance runCount, increased after
 * every run, feeds the disk count calculation. On success or stop the target is analyzed and the
 * last replication savepoint updated; closeLastPluginCall applies the target to the last plugin
 * job before the base close.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICATION;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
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
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Data copy job action for replication jobs.
 *
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopyVmware {
    /**
     * Spring registers this prototype-scoped action under this name, so each lookup gets its own
     * instance and its own runCount.
     */
    public static final String BEAN_NAME = "VmwareReplicationDataCopy";

    @Autowired
    private VmwareReplicationService replicationService;

    /**
     * Only REPLICATION jobs pass assertSupportedJob; any other type fails before any data copy
     * starts.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(REPLICATION);

    /**
     * Counts finished run calls on this instance, failures included, because it is increased in a
     * finally block; the first run sees 0. The value goes into determineProcessedDiskCount.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            // runInternal may execute the plugin call twice; only the final response is turned
            // into the action response.
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, executionStartTime, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Target analysis and the savepoint update also run for stopped runs, not only for
            // fully successful ones.
            if(response.isOk() || response.isStopped()) {
                replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped());
                replicationService.updateLastBackupReplicationSavepoint(jobObjectRunContext.getSourceObject());
            }
            // The differential tracking change is reported only when the run is OK, not when it
            // was stopped.
            if(response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch(Throwable t) {
            alerter.error(t);
            // Retry is allowed for any Throwable except a JobActionException whose isCanRetry is
            // false. For example, a RuntimeException gives true, and a JobActionException with
            // canRetry false gives false.
            return RunJobObjectActionResponse.failed(t).setCanRetry((!(t instanceof JobActionException)) || ((JobActionException) t).isCanRetry());
        } finally {
            // Increased even on failure, so a retried run on this instance passes a higher count
            // to the disk count calculation.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.VMWARE_REPLICATION_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.VMWARE_REPLICATION_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Executes the data copy at most twice. A differential error hands the response to the base
     * class to prohibit retry, with no rerun. Otherwise a detected corruption or disk mapping
     * problem triggers one rebuild and rerun, and the second response is returned whatever its
     * outcome.
     */
    private RunDataCopyResponse runInternal(final JobObjectRunContext jobObjectRunContext, final DateTime executionStartTime, JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            // differential error handler
            super.prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            // retry once if a corrupted savepoint or, for VMs, an invalid disk mapping was detected
            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The type of the item found by srcInfo's vid decides whether the invalid disk mapping
            // check also applies.
            Identifiable sourceItem = InventoryUtils.get(gr, srcInfo.getVid());
            if (sourceItem instanceof VirtualMachine) {
                // Because of the short-circuit OR, the disk mapping check is skipped once
                // savepoint corruption is detected. The request is rebuilt, not reused, so the
                // last failure reason is read again for the new request.
                if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response)
                        || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, super.getStopListener())) {
                    request = createDataCopyRequest(jobObjectRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                    response = runDataCopyCall(request);
                }
            } else {
                // Non-VM sources get only the savepoint corruption check before the single rerun.
                if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response)) {
                    request = createDataCopyRequest(jobObjectRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                    response = runDataCopyCall(request);
                }
            }
        }
        return response;
    }

    /**
     * Expects the SelectAndLockTransportersResponse and GetDifferentialModeResponse action states
     * to be set on the job object context, and the plugin holder on the parent context.
     * BandwidthAllocationState may be absent, in which case a null bandwidth limit is passed.
     */
    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener) throws Exception {
        final JobObject jobObject = (JobObject)jobObjectRunContext.getSourceObject();
        final HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        final JobService pluginJobService;
        // A VM takes its hypervisor type from srcInfo. Any other source is cast to BackupObject,
        // so a non-VM source of another type would raise ClassCastException here.
        if (sourceItem instanceof VirtualMachine) {
            pluginJobService = holder.getJobService(srcInfo.getHvType());
        } else {
            pluginJobService = holder.getJobService(((BackupObject)sourceItem).getHvType());
        }
        // The disk count depends on whether the last plugin failure was GENERIC_TRANSPORTER_ERROR,
        // on the load allocated by transporter detection, and on runCount.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        final JobStopListener stopListener = getPluginStopListener();

        // Inside the closure the job and options are read through the object returned by
        // gr.reattach, while the listeners are given the outer jobObject.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {

                JobObject localJobObject = gr.reattach(jobObject);
                Job job = localJobObject.getJob();
                JobOptions jobOptions = job.getJobOptions();

                Identifiable sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());
                // The replica name comes from the job type, naming type, source name and the job
                // object's target name.
                String replicaName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), localJobObject.getTargetName());
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService,
                        sourceItem.getName(), replicaName, accountInfo, jobObjectRunListener);
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService,
                        gr, jobObject, accountInfo);

                if (sourceItem instanceof VirtualMachine) {
                    JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                    // App-aware processing is used only when the mode is not NONE and the job
                    // object has it enabled. Ignore-errors additionally needs VSS_IGNORE_ERRORS;
                    // for example, VSS_IGNORE_ERRORS with the object disabled makes both flags
                    // false.
                    boolean useAppAware =
                            !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) &&
                                    localJobObject.getAppAwareEnabled();

                    boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                    // The VM path passes both locked transporters, the disk count, the skip swap
                    // and skip unused blocks flags, and the differential tracking mode, fallback
                    // action and reset setting.
                    final ExecuteJobRequest executeJobRequest = replicationService.prepareReplicationPluginCall(activity, executionStartTime, job, jobExecution, jobOptions, localJobObject,
                            (VirtualMachine) sourceItem, replicaName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess, false,
                            jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(),
                            differentialModeResponse.getDifferentialTrackingMode(),
                            differentialModeResponse.getDifferentialTrackingFallbackAction(),
                            differentialModeResponse.isResetHypervisorBeforeRun(),
                            jobProgressListener, customStateListener, stopListener,
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                            useAppAware, appAwareIgnoreErrors, false, false);
                    // A session listener is attached only on the VM path.
                    JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                    executeJobRequest.setJobSessionListener(jobSessionListener);
                    return (T)executeJobRequest;
                } else {
                    // The backup path gets no differential, app-aware or session listener
                    // settings; it shares only the transporters, disk count, listeners and
                    // bandwidth limit.
                    return (T)replicationService.prepareReplicationFromBackupPluginCall(activity, executionStartTime, job, jobExecution, localJobObject,
                            (BackupObject)sourceItem, replicaName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess,
                            jobProgressListener, customStateListener, stopListener,
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            }
        });

        // Bundles the source info, prepared plugin request and chosen plugin job service with the
        // context for runDataCopyCall.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * Applies the source object's target to the last plugin job before the base class closes that
     * call.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
