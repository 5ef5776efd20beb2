/*
 * Fills the OriginalInfo of a failed-over replica VM with where its source VM lived. run picks the
 * replication kind from the action type, resolves the source vid through jobService and skips
 * anything that is not a VM. Then, inside one lambda passed to gr.write, it reloads the source VM
 * and its replication job, copies their values onto the replica and saves it. Any Throwable ends
 * the item as a failure that may not be retried.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a failover to a VMware replica, copies the identity, host, config storage, folder and
 * change tracking options of the replica's source VM, and of the replication job that made the
 * replica, into the replica's OriginalInfo, which a failback reads to restore the VM to its
 * original place. The item's object is the replica; a replica whose source is not a VM is skipped.
 */
@Component("SiteRecoveryVmwareVmSetOriginalInfo")
@Scope("prototype")
public class SiteRecoveryVmSetOriginalInfo extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * Maps replica vids back to their sources for both classic and real-time replication, and
     * returns the source VM together with its job.
     */
    @Autowired
    private JobService jobService;

    /**
     * Never throws: it returns skipped, succeeded or failed, and every failure carries canRetry
     * false.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // The recovery object's source vid is the replica, not the original VM; it is the key
            // for every lookup below.
            String replicaVid = request.getSiteRecoveryObject().getSourceVid();
            // A real-time failover takes the replica from a real-time replication job.
            Job.TYPE replicationJobType;
            String sourceVid;
            // Only VMWARE_REAL_TIME_FAILOVER uses the real-time mapping; every other action type
            // falls to REPLICATION, and the chosen job type is reused inside the write block.
            if (request.getSiteRecoveryActionWithDetails().getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER) {
                replicationJobType = Job.TYPE.REAL_TIME_REPLICATION;
                sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(replicaVid);
            } else {
                replicationJobType = Job.TYPE.REPLICATION;
                sourceVid = jobService.getReplicationSourceVidFromTargetVid(replicaVid);
            }
            // Null means no replication job maps to this replica. Both cases return before the
            // write block, so the inventory stays unchanged.
            if (sourceVid == null || !InventoryTypeService.isVm(sourceVid)) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            gr.write(() -> {
                // The source is looked up again by replica vid and the same job type, so the
                // differential tracking values come from the job that made the replica.
                Pair<com.company.product.services.hypervisor.interfaces.VirtualMachine, Job> pair =
                        jobService.getReplicationSourceVmAndJobFromTargetVid(replicaVid, replicationJobType);
                // The interface VM is cast to the VMware model; another model would throw here and
                // end in the catch below.
                VirtualMachine sourceVm = (VirtualMachine) pair.getOne();
                Job replicationJob = pair.getTwo();

                VirtualMachine replicaVm = InventoryUtils.getExisting(gr, replicaVid);
                // An existing OriginalInfo is kept and every field is overwritten, the folder with
                // null when the source VM has none.
                if (replicaVm.getOriginalInfo() == null) {
                    replicaVm.setOriginalInfo(new OriginalInfo());
                }
                // LuVid takes the source's host and StorageVid its config location; the three
                // tracking values come from the job's options, not from the VM.
                replicaVm.getOriginalInfo()
                        .setVid(InventoryTypeService.toVid(sourceVm))
                        .setName(sourceVm.getName())
                        .setLuVid(InventoryTypeService.toVid(sourceVm.getHost()))
                        .setStorageVid(InventoryTypeService.toVid(sourceVm.getConfigLocation()))
                        .setFolderVid(sourceVm.getFolder() == null ? null : InventoryTypeService.toVid(sourceVm.getFolder()))
                        .setDifferentialTrackingMode(replicationJob.getJobOptions().getDifferentialTrackingMode())
                        .setDifferentialTrackingFallbackMode(replicationJob.getJobOptions().getDifferentialTrackingFallbackMode())
                        .setDifferentialTrackingFallbackBehavior(replicationJob.getJobOptions().getDifferentialTrackingFallbackBehavior());
                // Saved once, after every field is set, inside the same block as the reads.
                gr.save(replicaVm);
            });
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // The error goes to alerter first; the failed response then tells the runner not to
            // repeat the item.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
