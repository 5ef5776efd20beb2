/*
 * Sets the replication state of the replica, the VM named by the action object's source vid, to
 * FAILOVER and saves it. The lookup, the recording of the old state and the save all run inside
 * the block passed to gr.write. Any exception is alerted and returned as a retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the item's replica as failed over. The state it had before is recorded, so a test run's
 * cleanup puts it back.
 */
@Component("SiteRecoverySetFailoverReplicationState")
@Scope("prototype")
public class SiteRecoverySetFailoverReplicationState extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // Read outside the block so the lambda captures a plain effectively-final vid.
            String replicaVid = request.getSiteRecoveryObject().getSourceVid();
            gr.write(() -> {
                VirtualMachine replica = InventoryUtils.getExisting(gr, replicaVid);
                SiteRecoveryTestCleanupInfo cleanupInfo = getTestCleanupInfo(request);
                if (cleanupInfo != null) {
                    // Must come before setReplicationState. Afterwards getReplicationState would
                    // return FAILOVER, and the cleanup would have no earlier state to restore.
                    cleanupInfo.accountReplicationState(replicaVid, replica.getReplicationState());
                }
                // Example: a replica whose state was S has S recorded above and then becomes
                // FAILOVER. If it was already FAILOVER, FAILOVER is recorded as its prior state.
                replica.setReplicationState(VirtualMachine.REPLICATION_STATE.FAILOVER);
                gr.save(replica);
            });
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Retryable: running again sets the same state, although the recorded prior state is
            // then read anew.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
