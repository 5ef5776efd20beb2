/*
 * Chooses the differential tracking mode for one VMware job object and stores the chosen mode as
 * action state in that object's run context. If the storage snapshot VM info already holds a mode
 * response, run reuses it and does not call the service. Otherwise it gathers the inputs and
 * passes them to the differential selection service. Those inputs are the source VM's free ESX
 * license flag, whether the target exists, the retry position, the requested mode settings and
 * past plugin failure reasons. Sources that resolve to a backup object are skipped.
 * getFinishLogicalStep places the action's end in the INIT step.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.shared.vmware.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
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
 * With prototype scope the container creates a new instance each time this bean is requested, so
 * the injected service is the only field it carries.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    public final static String BEAN_NAME = "VmwareSelectDifferentialMode";

    /**
     * Decides the mode from the request assembled in run; its response goes into the run context
     * whether or not it reports success.
     */
    @Autowired
    private VmwareDifferentialSelectionService differentialSelectionService;

    /**
     * Job types handed to assertSupportedJob at the start of run.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.REPLICA_FAILBACK
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            // May be null, in which case an empty list is sent as the plugin failure history.
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(
                    DataCopyExternalState.class);

            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // Every later step casts the source item to VirtualMachine, so backup-object sources
            // must leave before that point.
            if (sourceItem instanceof BackupObject) {
                return RunJobObjectActionResponse.skipped();
            }
            // A response already kept with the storage snapshot VM info wins, so that object keeps
            // the mode chosen earlier and the service is not asked again.
            GetDifferentialModeResponse response = getExistingDifferentialMode(jobObjectRunContext);
            if (response != null) {
                jobObjectRunContext.addActionState(response);
                return RunJobObjectActionResponse.succeeded();
            }
            boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());

            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();

            // Example: with maxRetryCount 3, retryCount 2 sets isBeforeLastRetry and retryCount 3
            // sets isLastRetry. With retryCount 0 both are false. Both flags are sent in the
            // request.
            boolean isBeforeLastRetry = (retryCount == (maxRetryCount - 1));
            boolean isLastRetry = (retryCount == maxRetryCount);

            // The closure casts the source item to VirtualMachine and checks its discovery item's
            // license editions with VmwareUtils.hasEsxFreeLicense; the result is boxed into the
            // Boolean returned here.
            Boolean freeEsx = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine sourceItem1 = gr.reattach((VirtualMachine) sourceItem);
                    VmwareDiscoveryItem discoveryItem = sourceItem1.getDiscoveryItem();
                    return (T) (Boolean) VmwareUtils.hasEsxFreeLicense(discoveryItem.getLicenseEditions());
                }
            });

            JobOptions jobOptions = job.getJobOptions();

            // These NONE defaults are what get sent when a failback VM has no original info.
            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;

            // Failback reads mode, fallback mode and fallback behaviour from the VM's original
            // info; every other supported type reads them from the job options.
            if (job.getType() == Job.TYPE.REPLICA_FAILBACK) {
                OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        VirtualMachine sourceItem1 = gr.reattach((VirtualMachine) sourceItem);
                        gr.initialize(sourceItem1.getOriginalInfo());
                        return (T) sourceItem1.getOriginalInfo();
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

            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ?  Collections.emptyList() :
                    dataCopyState.getPluginFailureReasonHistory();

            // The source item is cast to VirtualMachine again here; the request carries every
            // value gathered above plus the action's activity.
            AbstractGetDifferentialModeRequest differentialModeRequest = (new VmwareGetDifferentialModeRequest()).
                    setFreeEsx(freeEsx).setSourceVm((VirtualMachine) sourceItem).setTargetExists(targetItemExists).
                    setJob(job).setHvType(job.getHvType()).setActivity(activity).setNextLastRetry(isBeforeLastRetry).
                    setLastRetry(isLastRetry).setPluginCallErrorHistory(pluginFailureReasonHistory).setRetryCount(retryCount).
                    setRequestedMode(requestedMode).
                    setRequestedFallbackMode(requestedFallbackMode).setRequestedFallbackBehavior(requestedFallbackBehavior);

            GetDifferentialModeResponse differentialModeResponse =
                    differentialSelectionService.getDifferentialMode(differentialModeRequest);

            // Stored before the success check, so the context holds the response and its reason on
            // failure too.
            jobObjectRunContext.addActionState(differentialModeResponse);
            if (differentialModeResponse.isSuccess()) {
                return RunJobObjectActionResponse.succeeded();
            } else {
                // A rejection by the selection service is final (canRetry false), unlike a thrown
                // error below, which is retryable.
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason()).
                        setCanRetry(false);
            }

        } catch (Throwable t) {
            // Any throwable, including a ClassCastException from a source item that is not a
            // VirtualMachine, is logged and reported as a retryable failure.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Null when the object has no storage snapshot VM info or the info holds no response; run then
     * selects a fresh mode.
     */
    private GetDifferentialModeResponse getExistingDifferentialMode(JobObjectRunContext jobObjectRunContext) {
        StorageSnapshotVmInfo storageSnapshotVmInfo = getStorageSnapshotVmInfo(jobObjectRunContext);
        return storageSnapshotVmInfo != null ? storageSnapshotVmInfo.getDifferentialModeResponse() : null;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }

}
