/*
 * Fails the site recovery item when the source VM is already in the FAILOVER replication state. In
 * that case it reports the VM through vmInFailoverState and returns a failure that does not retry.
 * Any other state passes.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryCheckStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryRealtimeFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryRealtimeFailoverCheckStatus extends AbstractSiteRecoveryCheckStatus {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            // Any Throwable raised while looking up the VM or its state goes to the catch below
            // and fails the item.
            VirtualMachine vm = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
            if (vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
                // The descriptor describes the realtime replica failover activity for this VM's
                // hypervisor type, and it is used both for the report and for the failure text.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER, vm.getHvType());
                vmInFailoverState(request.getJobRunContext().getJob(), actionObject.getSourceVid(), jobTypeDescriptor);
                // Retry is not disabled on this response.
                return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state", jobTypeDescriptor.getSourceObject(true)));
            } else {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
        } catch (Throwable t) {
            alerter.error(t);
            // Unexpected errors are marked as not retryable.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
