/*
 * Chooses the differential tracking mode for one job object before data copy and leaves the result
 * in the run context for later actions. A vApp gets an immediate "none" response. For a VM, the
 * code builds a vCloud request from the source VM, whether the target exists, the job's requested
 * mode, fallback mode and fallback behaviour, the retry position, and the plugin failure history
 * of earlier data copy attempts. The selection service's response is stored as action state, and
 * its success flag decides between success and a non-retryable failure. Any throwable becomes a
 * retryable failure.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.run.action.differential.VcloudDifferentialSelectionService;
import com.company.product.hypervisors.vcloud.job.run.action.differential.call.VcloudGetDifferentialModeRequest;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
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
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance. The backup strategy creates this action by
 * the literal "VcloudSelectDifferentialMode", so BEAN_NAME and that string must stay equal.
 */
@Component(value = SelectDifferentialMode.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {
    /**
     * Only backup and replication jobs pass assertSupportedJob in run; any other job type throws
     * and takes the retryable failure path.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    public static final String BEAN_NAME = "VcloudSelectDifferentialMode";
    /**
     * Makes the actual mode decision; this action only gathers the inputs and records the outcome.
     */
    @Autowired
    private VcloudDifferentialSelectionService differentialSelectionService;

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE runType) {
        // This action reports INIT as its finishing logical step for every run type.
        return LogicalStep.STEP.INIT;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Every step, including the unsupported-job assertion and the inventory lookups, is inside
        // the try, so any throwable becomes a failed response that allows retry instead of
        // propagating to the runner.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            // This may be null, and its only use is the failure history below, which handles that
            // case.
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);
            // The job from the context goes through gr.reattach before its options and type are
            // read; the reattached instance is the one placed in the request.
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // A vApp has no disks of its own, so no differences are tracked for it.
            if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
                // A state is stored even for vApps, so later readers of
                // GetDifferentialModeResponse, such as prohibitRetryOnDifferentialError, find one
                // for every source type.
                jobObjectRunContext.addActionState(GetDifferentialModeResponse.none());
                return RunJobObjectActionResponse.succeeded();
            }
            // The source VM must exist, since getExisting is used. The target is only probed, and
            // a missing target is passed on as false rather than treated as an error.
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());
            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            // With maxRetryCount 3, retry 2 is the one before last and retry 3 is the last; the
            // two flags are never both true.
            boolean isBeforeLastRetry = (retryCount == (maxRetryCount - 1));
            boolean isLastRetry = retryCount == maxRetryCount;

            // Without data copy state, an empty history is sent instead of null.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null? Collections.emptyList():dataCopyState.getPluginFailureReasonHistory();

            JobOptions jobOptions = job.getJobOptions();

            AbstractGetDifferentialModeRequest differentialModeRequest = new VcloudGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(job.getHvType())
                    .setActivity(activity)
                    .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                    .setRequestedMode( jobOptions.getDifferentialTrackingMode())
                    .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior())
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount)
                    ;

            // The request carries both retry flags and the raw retry count, so the service can
            // react differently on the last two attempts.
            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);
            // The response is stored as action state before the success check, so it is recorded
            // whether or not selection succeeded.
            jobObjectRunContext.addActionState(differentialModeResponse);

            if (!differentialModeResponse.isSuccess()) {
                // A refused differential mode is not retried; only thrown errors below are marked
                // retryable.
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // If the throwable came before the response was added to the context, no
            // GetDifferentialModeResponse is stored for this attempt.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }


}
