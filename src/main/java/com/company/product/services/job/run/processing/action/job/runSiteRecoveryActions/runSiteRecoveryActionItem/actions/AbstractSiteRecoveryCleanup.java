/*
 * A main step that does nothing, whose only job is to be reached. The item runner lists it for
 * cleanup when the main run gets to it. It then calls runCleanupAfterMainRun after the cleanups of
 * any later steps. Subclasses choose the object to act on and do the revert itself.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A site recovery step that does nothing in the main run and, in the cleanup after it, puts back
 * what the item's main run changed when the run failed or stopped.
 */
public abstract class AbstractSiteRecoveryCleanup extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Always succeeding lets the main run go on past this step.
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        // The revert notice is logged only after a failure or stop, but revertPowerState is called
        // in every case; its implementations are expected to do nothing after a success.
        if (isRunActionFailed(request)) {
            alerter.l7info(Options.prefixedBy(getObject(request)), "services.jobrunner.job.action.site.recovery.action.item.cleanup.revert");
        }
        revertPowerState(request);
        // Success is reported whatever the revert did. An exception from revertPowerState reaches
        // the item runner, which logs it and goes on with the other cleanups.
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Puts back the power state the main run changed; does nothing when the run succeeded.
     */
    protected abstract void revertPowerState(RunSiteRecoveryActionItemRequest request);

    /**
     * The object the cleanup is about.
     */
    protected abstract OBJECT_TYPE getObjectType();

    private SourceObject getObject(RunSiteRecoveryActionItemRequest request) {
        // The job object is used only for JOB_OBJECT and only when the context holds one;
        // otherwise the action object labels the log line.
        return getObjectType() == OBJECT_TYPE.JOB_OBJECT && request.getActionItemContext().getReplicationJobObject() != null
                ? request.getActionItemContext().getReplicationJobObject()
                : request.getSiteRecoveryObject();
    }
}
