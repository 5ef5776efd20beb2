/*
 * Chooses the differential tracking mode for one Hyper-V job object and stores the decision in the
 * run context. run reattaches the job and source object, then reads the requested mode, fallback
 * mode and fallback behavior. For replica failback these come from the source VM's stored original
 * info; for other job types they come from the job options. It combines them with the retry
 * position and earlier plugin failure reasons into a request for
 * HypervDifferentialSelectionService. The service's response is added to the context as action
 * state, so later actions that read it depend on this action having run first.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.differential.HypervDifferentialSelectionService;
import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup of the bean name below, so no
 * state is shared between job objects.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervSelectDifferentialMode";

    @Autowired
    private HypervDifferentialSelectionService differentialSelectionService;

    /**
     * Job types accepted by assertSupportedJob in run; anything thrown by that check is caught at
     * the end of run and reported as a retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();

            final DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);
            final Job job = gr.reattach(jobObjectRunContext.getJob());
            
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // The source VM is loaded as an entity because the request needs it, while for the
            // target only its presence is passed on as a flag.
            final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            final boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());

            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            // Example: with maxRetryCount 3, retry 2 sets isBeforeLastRetry, retry 3 sets
            // isLastRetry, and retries 0 and 1 set neither; with maxRetryCount 0 the first attempt
            // already counts as the last retry.
            boolean isBeforeLastRetry = retryCount == (maxRetryCount - 1);
            boolean isLastRetry = retryCount == maxRetryCount;
            
            JobOptions jobOptions = job.getJobOptions();
            // These NONE defaults are what gets sent when a failback source VM has no original
            // info.
            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;
            if (job.getType() == Job.TYPE.REPLICA_FAILBACK) {
                // For failback the closure reattaches the source VM and initializes its original
                // info before returning it, so the three original settings can be read after the
                // closure has finished.
                OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        VirtualMachine sourceItem1 = gr.reattach(sourceItem);
                        gr.initialize(sourceItem1.getOriginalInfo());
                        return (T)sourceItem1.getOriginalInfo();
                    }
                });
                if (originalInfo != null) {
                    requestedMode = originalInfo.getDifferentialTrackingMode();
                    requestedFallbackMode = originalInfo.getDifferentialTrackingFallbackMode();
                    requestedFallbackBehavior = originalInfo.getDifferentialTrackingFallbackBehavior();
                }
            } else {
                requestedMode = jobOptions.getDifferentialTrackingMode();
                requestedFallbackMode = jobOptions.getDifferentialTrackingFallbackMode();
                requestedFallbackBehavior = jobOptions.getDifferentialTrackingFallbackBehavior();
            }

            // A missing data copy state becomes an empty list, so the request never carries a null
            // error history.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ? Collections.<ExtendedCallResult.REASON>emptyList() : dataCopyState.getPluginFailureReasonHistory();
            AbstractGetDifferentialModeRequest differentialModeRequest = new HypervGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(job.getHvType())
                    .setActivity(this.activity)
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount)
                    .setRequestedMode(requestedMode)
                    .setRequestedFallbackMode(requestedFallbackMode)
                    .setRequestedFallbackBehavior(requestedFallbackBehavior);
            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);
            // The response is stored before success is checked, so a failed selection is also
            // visible to later actions through the context.
            jobObjectRunContext.addActionState(differentialModeResponse);
            if (!differentialModeResponse.isSuccess()) {
                // A selection the service refuses is marked as not retryable, because repeating it
                // with the same inputs is not expected to help; exceptions below are handled
                // differently.
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            }
            
            return RunJobObjectActionResponse.succeeded();
        }
        catch (Throwable t) {
            // Unexpected errors are reported and returned as retryable failures, unlike a refused
            // selection.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Selection belongs to the INIT step for every job type.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }

}
