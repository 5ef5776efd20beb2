/*
 * Runs the data-copy step of a Hyper-V failback site recovery action as a replication plugin job.
 * run captures a start time and calls runInternal, which builds the plugin request inside a gr
 * read closure and hands it to runDataCopyCall, making one more attempt when the
 * savepoint-corruption check or the invalid-disk-mapping check fires. After a succeeded or stopped
 * copy, run asks replicationService to analyze the target and appends any returned savepoint UUIDs
 * to the action item context. The bean is prototype-scoped, so runCount is kept per instance
 * across repeated run calls and feeds the disk-count decision on later attempts.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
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
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance, so runCount starts at zero for every newly
 * obtained bean and only grows across calls on that same instance.
 */
@Component("SiteRecoveryHypervFailbackReplicationDataCopy")
@Scope(value = "prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyHyperv {
    // region vars
    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Number of run calls already made on this instance; it is raised in a finally block, so
     * failed and thrown attempts count too, and it is passed to determineProcessedDiskCount when a
     * request is built.
     */
    private int runCount = 0;

    // endregion

    // region JobRunnerAction implementation
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            // call run for replication to create temporary snapshot
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            // The same start time goes into the plugin request and into analyzeTargetObject, so
            // both work from one reference point taken before the copy begins.
            RunDataCopyResponse runDataCopyResponse =
                    runInternal(context, actionItemContext, executionStartTime, request);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // Target analysis runs for stopped copies as well as succeeded ones, and the stopped
            // flag is passed on; failed copies skip it and record no savepoints.
            if (response.isSucceeded() || response.isStopped()) {
                String[] savepointUuidList = replicationService.analyzeTargetObject(
                        runDataCopyResponse,
                        executionStartTime,
                        request.getSiteRecoveryObject(),
                        actionItemContext.getSrcInfo(),
                        response.isStopped()
                );

                // A null result records nothing; the first non-null list is set and later ones are
                // added, so savepoint UUIDs from several runs accumulate on the same context.
                if (savepointUuidList != null) {
                    if (request.getActionItemContext().getTemporarySavePointUuids() == null) {
                        request.getActionItemContext().setTemporarySavePointUuids(savepointUuidList);
                    } else {
                        request.getActionItemContext().addTemporarySavePointUuids(savepointUuidList);
                    }
                }
            }

            return response;
        } catch (Throwable t) {
            // Any Throwable, including errors, is reported through the alerter and turned into a
            // failed response marked retryable instead of propagating to the caller.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        } finally {
            // Done in finally so the counter moves on whether the attempt returned normally or
            // threw; the next request sees the higher value.
            runCount++;
        }
    }

    @Override
    public int getRunWeight() {
        // Fixed weight reported for the main run phase, against 2 for the post-run phase.
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }
    // endregion

    // region run internal
    private RunDataCopyResponse runInternal(JobRunContext context,
                                            RunSiteRecoveryActionItemContext actionItemContext,
                                            DateTime executionStartTime,
                                            RunSiteRecoveryActionItemRequest runActionItemRequest)
                                            throws Exception {
        // The last failure reason from the context is passed in so a previous generic transporter
        // error can change how many disks are processed.
        RunDataCopyRequest request = createDataCopyRequest(
                actionItemContext, context, executionStartTime, getLastFailureReason(actionItemContext), runActionItemRequest
        );

        RunDataCopyResponse response = runDataCopyCall(request);

        // A hypervisor differential error goes to prohibitRetryOnDifferentialError and skips the
        // detection branch, so no second copy is attempted for it.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(actionItemContext, response);
        } else {

            SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
            // Because of the short-circuit, the disk-mapping check only runs when detectVm returns
            // false; either one being true triggers exactly one more attempt, whose response is
            // returned as is.
            if (savepointCorruptionHandlingService.detectVm(runActionItemRequest.getSiteRecoveryObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // The request is rebuilt rather than reused, so the failure reason is read again
                // and a new plugin request is prepared for the second attempt.
                request = createDataCopyRequest(
                        actionItemContext,
                        context,
                        executionStartTime,
                        getLastFailureReason(actionItemContext),
                        runActionItemRequest
                );
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemContext,
                                                     final JobRunContext context,
                                                     final DateTime executionStartTime,
                                                     final ExtendedCallResult.REASON lastPluginFailureReason,
                                                     final RunSiteRecoveryActionItemRequest request) throws Exception {
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse =
                actionItemContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse =
                actionItemContext.getActionState(GetDifferentialModeResponse.class);
        final SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();

        // The plugin job service is chosen by the hypervisor type of the source object info.
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The disk count depends on whether the last failure was a generic transporter error, the
        // load allocated by transporter selection and runCount; on the first run of a fresh
        // instance runCount is 0.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(),
                runCount
        );

        final Job job = context.getJob();
        // The execution is loaded before the closure and captured by it, together with job.
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // Inventory reads happen inside gr.readAndReturn, with the site recovery object reattached
        // first so its source and target VIDs can be resolved through gr.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(
                new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                        SourceObject sourceObject = gr.reattach(request.getSiteRecoveryObject());
                        // The source VM is read with getExisting while the target uses get, and
                        // getFailbackName accepts a null target, which covers a failback whose
                        // target VM is not in inventory.
                        VirtualMachine sourceItem = InventoryUtils.getExisting(gr,sourceObject.getSourceVid());
                        VirtualMachine targetItem = InventoryUtils.get(gr,sourceObject.getTargetVid());
                        JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
                        // App-aware processing needs both a job mode other than NONE and the flag
                        // on the source object; ignoring errors additionally needs
                        // VSS_IGNORE_ERRORS, so that mode with the object flag off gives false for
                        // both.
                        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode)
                                && sourceObject.getAppAwareEnabled();
                        boolean appAwareIgnoreErrors = useAppAware
                                && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                        String targetName = getFailbackName(sourceItem, targetItem);

                        SiteRecoveryActionItemProgressListener processListener =
                                new SiteRecoveryActionItemProgressListener(
                                        alerter,
                                        runAsService,
                                        sourceItem.getName(),
                                        targetName,
                                        accountInfo,
                                        request.getActionItemContext().getProgressListener()
                                );

                        SiteRecoveryCustomStateListenerImpl customStateListener =
                                new SiteRecoveryCustomStateListenerImpl(
                                        alerter,
                                        runAsService,
                                        gr,
                                        sourceObject,
                                        accountInfo
                                );

                        SiteRecoveryActionItemStopListener stopListener =
                                new SiteRecoveryActionItemStopListener(context);

                        // The quiescing service is configured and passed to the plugin call only
                        // when an AgentHolder state is present; otherwise null is passed in its
                        // place.
                        boolean agentInstalled = actionItemContext.hasActionState(AgentHolder.class);

                        if (agentInstalled) {
                            ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                            ((QuiescingServiceImpl) quiescingService).init(actionItemContext);
                        }
                        // Options attached to the site recovery action take precedence; the job's
                        // own options are used only when the action has none.
                        JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() == null ?
                                job.getJobOptions() : request.getSiteRecoveryActionWithDetails().getOptions();

                        // The generic return is cast unchecked; readAndReturn's result is assigned
                        // to ExecuteJobRequest, so prepareReplicationPluginCall has to yield that
                        // type.
                        return (T) replicationService.prepareReplicationPluginCall(
                                EventConstants.ACTIVITY.REPLICATION,
                                executionStartTime,
                                job,
                                jobExecution,
                                jobOptions,
                                sourceObject,
                                sourceItem,
                                targetName,
                                detectionResponse.getSourceTransporter(),
                                detectionResponse.getTargetTransporter(),
                                disksToProcess,
                                request.isTestMode(),
                                actionItemContext.isSkipSwap(),
                                false,
                                differentialModeResponse.getDifferentialTrackingMode(),
                                differentialModeResponse.getDifferentialTrackingFallbackAction(),
                                differentialModeResponse.isResetHypervisorBeforeRun(),
                                processListener,
                                customStateListener,
                                stopListener,
                                null,
                                agentInstalled ? quiescingService : null,
                                useAppAware,
                                appAwareIgnoreErrors
                        );
                    }
                }
        );

        // The data-copy request bundles the source info, the prepared plugin request and the job
        // service that will execute it.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService);

        return runDataCopyRequest;
    }

    // endregion

    // region module override
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext)
            throws JobRunnerException {
        // The target is applied to the last plugin job before the base class closes the call, so
        // the close sees the updated job.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject, actionItemContext);
    }
    // endregion

    private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm){
        // The name is resolved in order: target VM name, then the source's original-info name,
        // then the source name with a localized failback suffix; a target that exists but has a
        // null name also falls through.
        String vmName = (targetVm != null) ? targetVm.getName() : null;
        if (vmName == null) {
            OriginalInfo originalInfo = sourceVm.getOriginalInfo();
            // For example, with no target and no original info, a source named web01 yields web01
            // followed by the localized failback text.
            vmName = originalInfo != null ? originalInfo.getName() :
                    sourceVm.getName() + Lang.get("services.job.utils.failback");
        }
        return vmName;
    }
}
