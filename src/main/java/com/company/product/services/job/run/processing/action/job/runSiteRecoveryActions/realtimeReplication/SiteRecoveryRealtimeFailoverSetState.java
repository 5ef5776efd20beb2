/*
 * Marks the source VM as FAILOVER in its replication state and saves it during the main run.
 * Cleanup sets the state back to NORMAL, but only if a temporary snapshot id is recorded in the
 * action item context.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.snapshot.SnapshotService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scoped, so each bean lookup returns a separate instance.
 */
@Component("SiteRecoveryRealtimeFailoverSetState")
@Scope("prototype")
public class SiteRecoveryRealtimeFailoverSetState extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    @Autowired
    protected SnapshotService snapshotService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
            // This is the state that SiteRecoveryRealtimeFailoverCheckStatus rejects, so once this
            // runs, a later check on the same VM fails.
            vm.setReplicationState(VirtualMachine.REPLICATION_STATE.FAILOVER);
            // The state change only lasts once saved here.
            gr.save(vm);
        } catch (Exception e) {
            alerter.error(e);
            // Failures are marked as not retryable, and the state is left as it was before the
            // call.
            return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
        }
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Returns skipped when the VM is missing or no temporary snapshot id is set, succeeded after
     * restoring NORMAL, or failed without retry on an exception.
     */
    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
            // A null temporary snapshot id leaves the VM in FAILOVER; only a recorded id leads to
            // the reset below.
            if (vm == null || actionItemContext.getTemporarySnapshotId() == null) {
                alerter.l7info("vmware.real.time.replication.site.recovery.not.snapshot.temporal");
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            // The state goes back to NORMAL and is saved, which undoes the change made in run.
            vm.setReplicationState(VirtualMachine.REPLICATION_STATE.NORMAL);
            gr.save(vm);
        } catch (Exception e) {
            alerter.error(e);
            // Any exception during the reset is logged and reported as a failure that cannot be
            // retried.
            return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
        }
        return RunSiteRecoveryActionItemResponse.succeeded();
    }
}
