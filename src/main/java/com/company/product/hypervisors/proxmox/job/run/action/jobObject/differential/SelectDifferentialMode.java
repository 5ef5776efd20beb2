/*
 * Chooses the differential tracking mode for one Proxmox VM in a backup or replication job. run
 * collects the source VM, whether the target exists, where the current attempt sits in the retry
 * sequence, the job's requested mode, fallback mode and fallback behavior, and any plugin failure
 * reasons from an earlier data copy state. It passes all of this to
 * ProxmoxDifferentialSelectionService and stores the response in the run context's action state,
 * the same store DataCopyExternalState is read from. A rejected selection fails without retry,
 * while a thrown error fails with retry allowed.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.differential.ProxmoxDifferentialSelectionService;
import com.company.product.hypervisors.proxmox.job.run.action.differential.call.ProxmoxGetDifferentialModeRequest;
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup of this bean, so instances
 * are not shared between job objects.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {
    /**
     * The component is registered under this name instead of the default name derived from the
     * class, so lookups by name must use this constant.
     */
    public static final String BEAN_NAME = "ProxmoxSelectDifferentialMode";
    @Autowired
    private ProxmoxDifferentialSelectionService differentialSelectionService;
    /**
     * Only backup and replication jobs are accepted by the assertSupportedJob check in run; if
     * that check throws, the catch block turns it into a retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            // This is null when no data copy state has been recorded for the object yet; the
            // pluginFailureReasonHistory line handles that case.
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // The source VM is loaded in full, but the target is only checked for existence; a
            // missing target becomes setTargetExists(false) instead of stopping the action.
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());
            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            // Example with maxRetryCount 3: retryCount 2 gives isBeforeLastRetry true, retryCount
            // 3 gives isLastRetry true, and 0 or 1 leave both false; with maxRetryCount 0, the
            // first attempt is already the last.
            boolean isBeforeLastRetry = retryCount == (maxRetryCount - 1);
            boolean isLastRetry = retryCount == maxRetryCount;
            JobOptions jobOptions = job.getJobOptions();
            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = jobOptions.getDifferentialTrackingMode();
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = jobOptions.getDifferentialTrackingFallbackMode();
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = jobOptions.getDifferentialTrackingFallbackBehavior();
            // An empty list replaces the missing state, so the selection service is not handed a
            // null history just because of an absent data copy state.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = (dataCopyState == null) ? Collections.emptyList(): dataCopyState.getPluginFailureReasonHistory();
            AbstractGetDifferentialModeRequest diffReq =
                    new ProxmoxGetDifferentialModeRequest()
                            .setSourceVm(sourceItem)
                            .setTargetExists(targetItemExists)
                            .setJob(job)
                            .setHvType(job.getHvType())
                            .setActivity(activity)
                            .setNextLastRetry(isBeforeLastRetry)
                            .setLastRetry(isLastRetry)
                            .setPluginCallErrorHistory(pluginFailureReasonHistory)
                            .setRetryCount(retryCount)
                            .setRequestedMode(requestedMode)
                            .setRequestedFallbackMode(requestedFallbackMode)
                            .setRequestedFallbackBehavior(requestedFallbackBehavior);


            // Every decision about the mode, including whether to apply the fallback on the last
            // or next-to-last retry, is made by the service from the request built above.
            GetDifferentialModeResponse diffRes = differentialSelectionService.getDifferentialMode(diffReq);
            // The response is stored before success is checked, so it stays in the context even
            // when selection fails.
            jobObjectRunContext.addActionState(diffRes);
            if (!diffRes.isSuccess()) {
                // A selection the service rejects is final: canRetry false stops this object from
                // being retried, unlike the exception path below.
                return RunJobObjectActionResponse.failed(diffRes.getReason()).setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }


    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // INIT is returned for every job type; the jobType argument is not used.
        return LogicalStep.STEP.INIT;
    }
}
