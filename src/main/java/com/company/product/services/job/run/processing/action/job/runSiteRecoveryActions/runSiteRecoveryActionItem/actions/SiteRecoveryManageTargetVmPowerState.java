/*
 * Powers on the VM a failover produced, but only when the action's JobOptions set powerVmsOn to
 * TRUE. The target vid comes from the item context's failover target vid when one is set, else
 * from the action object's target vid. A target that is missing or already on is skipped, so
 * running the step again changes nothing. After a successful power change, the vid is noted in the
 * test cleanup info when there is one.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers on the VM the failover recovered when the action's options ask for it. In a test run the
 * VM is powered off again by the test cleanup.
 */
@Component("SiteRecoveryManageTargetVmPowerState")
@Scope("prototype")
public class SiteRecoveryManageTargetVmPowerState extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * Injected by Spring into each prototype instance; used only for the power change.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobOptions options = request.getSiteRecoveryActionWithDetails().getOptions();
            // Boolean.TRUE.equals treats a null flag as off, so absent options and an unset flag
            // both lead to a skip rather than a failure.
            if (options == null || !Boolean.TRUE.equals(options.getPowerVmsOn())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            // Example: with failoverTargetVid "vm-2" in the context and targetVid "vm-1" on the
            // action object, "vm-2" is used. The object's target vid is only the fallback when the
            // context has none.
            String targetVid = request.getActionItemContext().getFailoverTargetVid() != null
                    ? request.getActionItemContext().getFailoverTargetVid()
                    : request.getSiteRecoveryObject().getTargetVid();
            // InventoryUtils.get is used rather than getExisting, and a null vid never reaches it.
            // A target that is absent from inventory therefore yields null and a skip, not an
            // exception.
            VirtualMachine targetVm = targetVid == null ? null : InventoryUtils.get(gr, targetVid);
            if (targetVm == null || targetVm.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(targetVm, true));
            // The cleanup info is updated only after changeVmPowerState returned. If that call
            // throws, nothing is recorded, so the cleanup is not asked to power off a VM this step
            // did not start. The info may be null, which the check below covers.
            SiteRecoveryTestCleanupInfo cleanupInfo = getTestCleanupInfo(request);
            if (cleanupInfo != null) {
                cleanupInfo.accountPowerOff(targetVid);
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Marked retryable. If run is called again and the VM came on before the failure, the
            // power-state check above skips it.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
