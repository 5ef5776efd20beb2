/*
 * Refuses an item whose replica, looked up by the action object's source vid, is already in the
 * FAILOVER replication state. In that case it reports the condition for the job through the
 * inherited vmInFailoverState. It then fails with a message naming the source object as the job
 * type descriptor renders it. Any other replication state succeeds. Every exception, errors
 * included, is alerted and becomes a failure marked not retryable.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Blocks the failover of a replica that is already failed over.
 */
@Component("SiteRecoveryFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailoverCheckStatus extends AbstractSiteRecoveryCheckStatus {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            // The result is used without a null check, unlike InventoryUtils.get results in the
            // other steps. Any failure to find or read the VM ends in the catch below.
            VirtualMachine vm = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
            if (vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
                // The descriptor is built once, from the current activity and the VM's hypervisor
                // type. It serves both the reported event and the failure message, so both name
                // the object the same way.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(request.getActionRunContext().getActivity(), vm.getHvType());
                vmInFailoverState(request.getJobRunContext().getJob(), actionObject.getSourceVid(), jobTypeDescriptor);
                return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state",
                        jobTypeDescriptor.getSourceObject(true)));
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike the refresh, power and lock steps, which pass true, this failure is marked
            // not retryable.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
