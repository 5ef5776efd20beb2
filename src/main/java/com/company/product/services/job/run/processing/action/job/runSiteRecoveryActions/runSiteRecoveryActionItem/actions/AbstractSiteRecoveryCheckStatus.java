/*
 * Gives check steps a shared event rendering service and a helper that raises the failed-over
 * alarm. The check itself is left to the subclasses, which run as main steps of an item.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr1;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the site recovery steps that check, before anything is changed, that the item's VM is
 * in a state the action can start from.
 */
public abstract class AbstractSiteRecoveryCheckStatus extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Raises the alarm that the VM is already failed over, so the action cannot run for it.
     */
    protected void vmInFailoverState(Job job, String vmVid, JobTypeDescriptor jobTypeDescriptor) {
        // When the VM is not in inventory, no alarm is raised. The method returns nothing either
        // way, so the step's failed response has to come from the caller.
        VirtualMachine vm = InventoryUtils.get(gr, vmVid);
        if (vm != null) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new AlarmSr1(job, vm, jobTypeDescriptor));
        }
    }
}
