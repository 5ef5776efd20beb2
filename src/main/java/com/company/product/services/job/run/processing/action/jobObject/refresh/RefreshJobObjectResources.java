/*
 * Resolves the job object's source, fails when it is missing, skips it when it is not a VM, and
 * stops when the run or this source was stopped. Otherwise it refreshes the source VM, then the
 * replica VM if one is set. An error refreshing the source fails the job object, while an error
 * refreshing the replica is only logged.
 */
package com.company.product.services.job.run.processing.action.jobObject.refresh;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before a job object is processed, refreshes its source VM from its platform, and its replica
 * when it has one, so the steps after it work on the VM's current disks, networks and state. A
 * source VM that is gone from the inventory fails the job object; a replica that is gone is left
 * for the later steps to recreate.
 */
@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshJobObjectResources extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * The name this prototype bean is registered under.
     */
    public static final String BEAN_NAME = "RefreshJobObjectResources";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext parentContext = request.getParentContext();
            SourceObject sourceObject = gr.reattach(context.getSourceObject());

            // A null result is answered with a failure that names the source vid.
            Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (source == null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.jo.action.source.not.found", sourceObject.getSourceVid()));
            }
            // Sources that are not VMs have nothing to refresh, so they are skipped rather than
            // failed.
            if (!(source instanceof VirtualMachine)) {
                return RunJobObjectActionResponse.skipped();
            }
            // This check comes before the log line and the refresh, so a stopped run or source
            // never starts a refresh.
            if (parentContext.isStopped() || parentContext.isInStoppedSourceVids(sourceObject.getSourceVid())) {
                return RunJobObjectActionResponse.stopped();
            }
            alerter.l7info("services.jobrunner.jo.action.refresh.resources", ((VirtualMachine) source).getName());
            // The predicate passed in re-reads the run's and this source's stop state each time it
            // is asked, so it reflects stops made after the check above.
            hypervisorDiscoveryService.refresh((VirtualMachine) source,
                    () -> parentContext.isStopped() || parentContext.isInStoppedSourceVids(sourceObject.getSourceVid()));

            // A null target vid and an empty one both mean there is no replica.
            if (sourceObject.getTargetVid() != null && !sourceObject.getTargetVid().isEmpty()) {
                Object target = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // instanceof is false for null, so a replica missing from the inventory, or one
                // that is not a VM, is passed over without error.
                if (target instanceof VirtualMachine) {
                    try {
                        // Only the run-wide stop is passed here, not the per-source stop.
                        hypervisorDiscoveryService.refresh((VirtualMachine) target, parentContext::isStopped);
                    } catch (Throwable t) {
                        // The error is logged and swallowed, so the job object still succeeds when
                        // only the replica refresh failed.
                        alerter.error(t);
                    }
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }
}
