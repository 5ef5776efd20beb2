/*
 * Runs after a replication to stamp the replica VM with where it came from. It first verifies the
 * job type and reattaches the run context's source object. Inside one write on gr, it loads both
 * VMs by vid and fills the replica's OriginalInfo from the source VM and the job's options, then
 * saves the replica. If the source is not a VM or either VM is missing, nothing is written and the
 * action still reports success. Any exception goes to alerter and ends as a failed, non-retryable
 * response.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a replication from a Hyper-V VM, records on the replica where it came from: the source
 * VM, its name, host and configuration location, and the job's differential tracking options.
 * Failback reads them back.
 */
@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Name the component is registered under, so this prototype can be requested by name.
     */
    public static final String BEAN_NAME = "HypervApplyOriginalInfoToTargetObject";

    /**
     * Only replication jobs pass assertSupportedJob. Any other type throws, and the catch turns
     * that into a non-retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The reattached source object supplies the source and target vids read inside the
            // write below.
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            gr.write(() -> {
                // A source that is not a VM leaves the replica untouched, and run still returns
                // succeeded.
                if (!InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                    return;
                }
                // The source is read with get and the replica with getExisting, and the null check
                // below covers both lookups.
                VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getSourceVid());
                VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                // A missing VM is not an error here: the write ends without saving anything.
                if (sourceVm == null || replicaVm == null) {
                    return;
                }
                // An existing OriginalInfo is reused and overwritten, so repeated runs keep a
                // single record holding the latest values.
                if (replicaVm.getOriginalInfo() == null) {
                    replicaVm.setOriginalInfo(new OriginalInfo());
                }
                // The setters chain on the same OriginalInfo. The LU vid is the vid of the source
                // VM's host, and the storage path is its configuration location. The three
                // tracking settings are copied from the job options as they stand at this run.
                replicaVm.getOriginalInfo()
                        .setVid(InventoryTypeService.toVid(sourceVm))
                        .setName(sourceVm.getName())
                        .setLuVid(InventoryTypeService.toVid(sourceVm.getHost()))
                        .setStoragePath(sourceVm.getConfigLocation())
                        .setDifferentialTrackingMode(job.getJobOptions().getDifferentialTrackingMode())
                        .setDifferentialTrackingFallbackMode(job.getJobOptions().getDifferentialTrackingFallbackMode())
                        .setDifferentialTrackingFallbackBehavior(job.getJobOptions().getDifferentialTrackingFallbackBehavior());
                // Saving inside the write persists the updated OriginalInfo along with the
                // replica.
                gr.save(replicaVm);
            });

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Retry is turned off, so a failed run is not attempted again.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Marks this action as finishing the DATA_TRANSFER logical step for every job type; jobType is
     * not consulted.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
