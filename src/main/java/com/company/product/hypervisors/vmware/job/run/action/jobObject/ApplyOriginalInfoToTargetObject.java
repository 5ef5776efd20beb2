/*
 * Records on the replica VM where its source VM originally lived, including vid, name, host,
 * config location and folder, along with the differential-tracking settings from the job options.
 * It runs for replication and failover jobs. For a REPLICA_FAILOVER job the source is itself a
 * replica, so it looks up the replication job that created that replica and takes both the VM and
 * the job options from there. The OriginalInfo written here is what
 * FailbackInitJobObject.collectInformationFromOriginalInfo later reads back. Every error is
 * reported and becomes a failed response that cannot be retried.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The bean name repeats BEAN_NAME, and prototype scope gives each lookup its own instance.
 */
@Component("VmwareApplyOriginalInfoToTargetObject")
@Scope("prototype")
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareApplyOriginalInfoToTargetObject";

    @Autowired
    //DI
    private JobService jobService;

    /**
     * Job types accepted by run; any other type makes assertSupportedJob throw, and the catch at
     * the end of run turns that into a failed response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION,
            Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        try {
            // Checked first, so an unsupported job never reaches the write block.
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);

            //reattach the source object
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            gr.write(() -> {

                Job job = request.getContext().getJob();

                String sourceVid = sourceObject.getSourceVid();
                VirtualMachine sourceVm = null;

                // Only REPLICA_FAILOVER takes the lookup path. REAL_TIME_REPLICA_FAILOVER and
                // REPLICATION both fall to the else branch and read the source VM directly from
                // sourceVid.
                if (job.getType() == Job.TYPE.REPLICA_FAILOVER) {
                    // this is a failover job
                    // source vid is a VmReplica
                    // we need get the original job which created that vm replica

                    String replicationSourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceVid);
                    // If the replica has no recorded replication source, or that source is not a
                    // VM, sourceVm stays null and nothing is written, yet run still reports
                    // success.
                    if (replicationSourceVid != null && InventoryTypeService.isVm(replicationSourceVid)) {
                        // what we are recovering is a VM
                        // can only know VM from Replication Job

                        Pair<com.company.product.services.hypervisor.interfaces.VirtualMachine, Job> pair = jobService
                                .getReplicationSourceVmAndJobFromTargetVid(sourceVid, Job.TYPE.REPLICATION);
                        // Narrows the hypervisor-interface VirtualMachine to the VMware model so
                        // that host, config location and folder are reachable.
                        sourceVm = (VirtualMachine) pair.getOne();
                        // From here the job options used below come from the replication job, not
                        // from the failover job being run.
                        job = pair.getTwo(); // to get the JobOptions
                    }
                } else if (InventoryTypeService.isVm(sourceVid)) {
                    sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);
                }

                // A null sourceVm means a non-VM source or no replication source was found; the
                // replica is left untouched.
                if (sourceVm != null) {
                    String originalVid = InventoryTypeService.toVid(sourceVm);
                    String originalName = sourceVm.getName();

                    // The host becomes LuVid and the config location becomes StorageVid; the
                    // failback path later uses these as target host and target storage.
                    String originalLuVid = InventoryTypeService.toVid(sourceVm.getHost());
                    String originalStorageVid = InventoryTypeService.toVid(sourceVm.getConfigLocation());

                    // The folder is optional; a null folderVid is stored as-is and overwrites any
                    // earlier value.
                    String originalFolderVid = null;
                    if (sourceVm.getFolder() != null) {
                        originalFolderVid = InventoryTypeService.toVid(sourceVm.getFolder());
                    }

                    // update the replica vm
                    VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                    // A new OriginalInfo is created only when none exists. Otherwise every field
                    // is overwritten, so running this again replaces the earlier values.
                    if (replicaVm.getOriginalInfo() == null) {
                        replicaVm.setOriginalInfo(new OriginalInfo());
                    }

                    replicaVm.getOriginalInfo()
                            .setVid(originalVid)
                            .setName(originalName)
                            .setLuVid(originalLuVid)
                            .setStorageVid(originalStorageVid)
                            .setFolderVid(originalFolderVid)
                            .setDifferentialTrackingMode(job.getJobOptions().getDifferentialTrackingMode())
                            .setDifferentialTrackingFallbackMode(job.getJobOptions().getDifferentialTrackingFallbackMode())
                            .setDifferentialTrackingFallbackBehavior(job.getJobOptions().getDifferentialTrackingFallbackBehavior())
                    ;

                    gr.save(replicaVm);
                }
            });

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Catching Throwable also covers the assertSupportedJob failure. The job object is
            // marked failed with canRetry false rather than the exception being propagated.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }

    }

    /**
     * Dictates when the tracking of this TaskObject would be updated
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Returns the same step for every job type.
        return LogicalStep.STEP.DATA_TRANSFER;
    }

}
