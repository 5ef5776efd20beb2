/*
 * Checks that the item's context carries a replication job object, and fails the item with a
 * localized message naming its source vid when it does not. The step only reads the request and
 * changes no state.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A test failover works on the replication job object that made the item's replica; without one
 * the item cannot be tested.
 */
@Component("SiteRecoveryFailoverCheckReplicationJob")
@Scope("prototype")
public class SiteRecoveryFailoverCheckReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // A null replication job object is the only way to fail here. The message argument is the
        // action object's source vid, which the other failover steps treat as the replica.
        if (request.getActionItemContext().getReplicationJobObject() == null) {
            return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.no.replication.job",
                    request.getSiteRecoveryObject().getSourceVid()));
        }
        // Neither response sets a retry flag. An exception from the request getters is not caught
        // in this method.
        return RunSiteRecoveryActionItemResponse.succeeded();
    }
}
