/*
 * Runs as a main step of a failback item. It first checks that the replica exists, then picks one
 * of two hypervisor-specific collectors according to the action's failback setting. Both
 * collectors may throw, and any throwable becomes a failure marked as not retryable.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

/**
 * Fills in where a failback item goes: to the original location recorded on the replica, or to
 * the source of the replication job the replica comes from. Each hypervisor supplies how the
 * targets are read.
 */
public abstract class AbstractSiteRecoveryFailbackInitActionObject extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // The replica is checked first, so neither collector runs when it is missing. This
            // failure is returned without setCanRetry(false), unlike the throwable path.
            if (getReplicaVm(request) == null) {
                return RunSiteRecoveryActionItemResponse.failed(
                        Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exists"));
            }
            if (SiteRecoveryActionUtils.isFailbackToOriginalLocation(request.getSiteRecoveryActionWithDetails())) {
                collectInformationFromOriginalInfo(request);
            } else {
                // Only this branch needs the replication job object, and a missing one fails the
                // item before the collector is called.
                JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
                if (replicationJobObject == null) {
                    return RunSiteRecoveryActionItemResponse.failed(
                            Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.job.not.exists"));
                }
                collectInformationFromReplicationJob(request, replicationJobObject);
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Errors from the collectors or from the lookups land here and are logged before the
            // failure is returned as not retryable.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Sets the item's targets from the original location recorded on the replica.
     */
    public abstract void collectInformationFromOriginalInfo(RunSiteRecoveryActionItemRequest request) throws Exception;

    /**
     * Sets the item's targets from the source of the given replication job object.
     */
    public abstract void collectInformationFromReplicationJob(RunSiteRecoveryActionItemRequest request, JobObject replicationJobObject)
            throws Exception;

    /**
     * The replica the item fails back; by default the action object's source.
     */
    protected VirtualMachine getReplicaVm(RunSiteRecoveryActionItemRequest request) {
        // Subclasses may override this lookup; a null result fails the step at the top of run.
        return InventoryUtils.get(gr, request.getSiteRecoveryObject().getSourceVid());
    }
}
