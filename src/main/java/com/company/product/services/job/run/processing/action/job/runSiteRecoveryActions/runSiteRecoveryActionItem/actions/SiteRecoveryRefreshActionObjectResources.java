/*
 * Looks up the VM named by the action object's source vid and asks the hypervisor discovery
 * service to refresh it. The refresh gets a callback that reports whether this request has been
 * stopped. Any exception is alerted and returned as a retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the item's VM (the replica) from its platform before the failover works on it.
 */
@Component("SiteRecoveryRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryRefreshActionObjectResources extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // getExisting, with no skip path. This differs from the replication refresh, which
            // passes over vids it cannot resolve.
            VirtualMachine vm = InventoryUtils.getExisting(gr, request.getSiteRecoveryObject().getSourceVid());
            // The lambda calls isStopped on the same request each time it is invoked. It therefore
            // reports the stop state at the moment it is asked, not when the refresh began.
            hypervisorDiscoveryService.refresh(vm, () -> isStopped(request));
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Retryable: repeating the refresh only reads the VM's state again.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
