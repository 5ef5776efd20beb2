/*
 * When the main failover action has failed and the source VM had been recorded as powered on, the
 * cleanup maps the action object's vid back to its replication source and powers that VM back on.
 * It uses the real-time replication mapping for VMWARE_REAL_TIME_FAILOVER actions and the regular
 * replication mapping for all other types. Any Throwable is reported through alerter.error and
 * swallowed, so revertPowerState never throws to its caller.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailoverActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailoverActionCleanup extends AbstractSiteRecoveryCleanup{

    @Autowired protected JobService jobService;

    @Override
    protected void revertPowerState(RunSiteRecoveryActionItemRequest request) {
        // Throwable is caught so that a failure during the power restore is only reported and does
        // not propagate out of the cleanup.
        try {
            // The main action did not fail, no cleanup is required
            if (!isRunActionFailed(request)) {
                return;
            }

            SourceObject actionObject = request.getSiteRecoveryObject();


            // SiteRecoveryPowerOffSourceVm stores the source VM power state in the action item
            // context before powering it off, so this is true only when that step found the VM
            // running.
            if (request.getActionItemContext().isSourceVmPowerOn()) {
                String sourceVid;
                if (request.getSiteRecoveryActionWithDetails().getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER) {
                    // The action object's source vid is passed as the target vid, and the lookup
                    // returns the production VM on the replication source side.
                    sourceVid= jobService.getRealtimeReplicationSourceVidFromTargetVid(actionObject.getSourceVid());
                } else {
                    sourceVid = jobService.getReplicationSourceVidFromTargetVid(actionObject.getSourceVid());
                }
                // If the mapped id is not a VM, nothing is powered on and the method returns
                // quietly.
                if (InventoryTypeService.isVm(sourceVid)) {
                    VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceVid);
                    // The true flag asks the hypervisor service to power the VM on.
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(sourceVm, true));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }



    @Override
    protected OBJECT_TYPE getObjectType() {
        return OBJECT_TYPE.JOB_OBJECT;
    }

}
