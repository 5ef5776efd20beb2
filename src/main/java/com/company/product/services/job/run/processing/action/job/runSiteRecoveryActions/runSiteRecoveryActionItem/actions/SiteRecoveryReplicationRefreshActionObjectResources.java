/*
 * Refreshes the VMs at both ends of the replication job object in the item's context, source
 * first, then target. With no replication job object the step is skipped, not failed. Vids that
 * are null or do not resolve to a VirtualMachine are passed over without error. Any exception is
 * alerted and returned as a retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes from their platform the source VM and the replica of the replication job object the
 * item belongs to, before a test failover copies from them.
 */
@Component("SiteRecoveryReplicationRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryReplicationRefreshActionObjectResources extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobObject jobObject = request.getActionItemContext().getReplicationJobObject();
            if (jobObject == null) {
                // Skipped rather than failed, so an item without a replication job object can
                // still go on to its other steps.
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            // Fixed order, source vid then target vid. An exception while refreshing the source
            // leaves the target unrefreshed for this attempt.
            for (String vid : new String[]{jobObject.getSourceVid(), jobObject.getTargetVid()}) {
                // Null-guarded because either vid may be absent. The result is held as Object so
                // the instanceof check below can pass over items that are not VMs.
                Object item = vid == null ? null : InventoryUtils.get(gr, vid);
                if (item instanceof VirtualMachine) {
                    // Each callback asks isStopped on the live request, so a stop during the
                    // source refresh is also seen by the target refresh.
                    hypervisorDiscoveryService.refresh((VirtualMachine) item, () -> isStopped(request));
                }
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
