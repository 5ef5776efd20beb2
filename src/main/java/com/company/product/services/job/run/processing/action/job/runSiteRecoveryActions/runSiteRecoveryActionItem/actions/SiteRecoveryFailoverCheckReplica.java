/*
 * A main step of a failover item that fails the item unless its VM is found in inventory and
 * reports itself as a replica. Prototype scope gives each lookup of this bean from the Spring
 * context a new instance.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A failover can only start from a replica: the item's VM must still exist and be a replica.
 */
@Component("SiteRecoveryFailoverCheckReplica")
@Scope("prototype")
public class SiteRecoveryFailoverCheckReplica extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
            // A missing VM and a VM that is not a replica get the same message. When the VM is
            // missing, the source vid is used in place of its name.
            if (vm == null || !vm.isReplica()) {
                return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.not.replica",
                        vm == null ? actionObject.getSourceVid() : vm.getName()));
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
