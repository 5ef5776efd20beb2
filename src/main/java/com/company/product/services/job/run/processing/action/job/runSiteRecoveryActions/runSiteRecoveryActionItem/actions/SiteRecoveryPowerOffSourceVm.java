/*
 * Powers off the replication source VM as a main step of a site recovery action, and records
 * enough state for that step to be reverted later. run resolves the source by mapping the action
 * object's vid back through the replication, using the real-time mapping for
 * VMWARE_REAL_TIME_FAILOVER and the regular mapping otherwise. It then saves the VM's current
 * power state in the action item context before acting, and SiteRecoveryFailoverActionCleanup
 * reads that state back. The result is succeeded only when a running VM was actually powered off.
 * A disabled setting, an unmapped or non-VM source, a VM that is already off, or any thrown error
 * all yield skipped.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryPowerOffSourceVm")
@Scope("prototype")
public class SiteRecoveryPowerOffSourceVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired protected JobService jobService;


    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // vm is declared outside the try so the catch block can tell whether the VM was already
        // resolved and put its name in the alarm.
        VirtualMachine vm = null;
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();

            // The action's power-off setting is checked before any lookup, so a disabled action
            // makes no inventory or replication calls.
            if (!isPowerOffSourceVm(request.getSiteRecoveryActionWithDetails())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            String sourceVid;
            if (request.getSiteRecoveryActionWithDetails().getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER){
                sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(actionObject.getSourceVid());
            } else {
                sourceVid = jobService.getReplicationSourceVidFromTargetVid(actionObject.getSourceVid());
            }
            // A null or non-VM id means there is no source VM to power off, so the step is skipped
            // rather than failed.
            if (sourceVid == null || !InventoryTypeService.isVm(sourceVid)) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            vm = InventoryUtils.getExisting(gr, sourceVid);

            // The state is stored before the power-off, so isSourceVmPowerOn on the next line
            // reads the VM's state as it was before this step changed it.
            request.getActionItemContext().setSourceVmPowerState(vm.getPowerState());

            if (request.getActionItemContext().isSourceVmPowerOn()) {
                powerOffVm(vm);
                // The source vid is recorded only after powerOffVm returns, so a power-off that
                // throws leaves no entry in the test cleanup info.
                getTestCleanupInfo(request).accountPowerOn(sourceVid);
            } else {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

        }catch (Throwable t) {
            // Once the VM is known, the failure is raised as an EventError105 alarm naming the
            // power-off operation, the VM and the error description; before that point it is only
            // logged.
            if (vm != null) {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(Lang.get("common.power_off"), vm.getName(), Utils.getDescription(t)));
            } else {
                alerter.error(t);
            }
            // After reporting, a failure is returned as skipped, not failed, so this step's errors
            // are never reported as a failed response.
            return RunSiteRecoveryActionItemResponse.skipped();
        }

        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    private boolean isPowerOffSourceVm(SiteRecoveryAction action) {
        return SiteRecoveryActionUtils.isPowerOffSourceVm(action);
    }

    /**
     * The false flag requests power off; the method is protected, so a subclass can replace how
     * the VM is powered off.
     */
    protected void powerOffVm(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
    }
}
