/*
 * Powers off each VM behind a site recovery action, with one item execution per VM. The object ids
 * go into a ProgressCalculator first, and each item's listener reports into it, so the action's
 * progress is the mean over its VMs. Every VM gets a stop check, a lookup and, if needed, a
 * power-off request, and it ends as succeeded, failed or stopped. Errors become verdicts that are
 * raised in a single alarm after the loop, and handleActionItemResults builds the response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr5;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Powers off the VMs (or instances) of the action, one after another. A VM that is already off
 * counts as done. In a test run each VM that was powered off here is powered on again by the test
 * cleanup. The VMs that could not be powered off are raised together in one alarm.
 */
@Component
public class RunSiteRecoveryStopVmAction extends AbstractRunSiteRecoveryAction {

    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = request.getJobRunContext().getJob();
        List<? extends SourceObject> actionObjects = siteRecoveryActionService.getActionObjects(action);
        // An action with no objects is reported by notice and then succeeds, without any item
        // executions or progress reports.
        if (actionObjects.isEmpty()) {
            notifyNoSourceObjects(job, action);
            return handleSucceededAction(request);
        }

        ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);
        // All ids are known before the first VM runs, so an unfinished item weighs in as 0.
        // Example: with four VMs and two done, the action reports half of full progress.
        List<Long> itemIds = new ArrayList<>();
        for (SourceObject actionObject : actionObjects) {
            itemIds.add(actionObject.getId());
        }
        ProgressCalculator progressCalculator = new ProgressCalculator(itemIds, actionExecutionPl);

        List<RunSiteRecoveryActionResponse.Verdict> verdicts = new ArrayList<>();
        for (SourceObject actionObject : actionObjects) {
            VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
            // When inventory has no VM for the vid, the vid itself is used as the name in the item
            // execution, log and verdict.
            String vmName = vm != null ? vm.getName() : actionObject.getSourceVid();
            SiteRecoveryActionItemExecution itemExecution = createSiteRecoveryActionItemExecution(
                    request.getSiteRecoveryActionExecution(), actionObject.getSourceVid(), vmName);
            ProgressListener itemPl = createActionItemExecutionProgressListener(actionObject.getId(), itemExecution, progressCalculator);
            // Once stopped, each remaining VM is still given an item execution marked stopped,
            // instead of being silently dropped.
            if (isStopped(request)) {
                reportStopped(itemExecution, itemPl);
                continue;
            }
            try {
                // Throwing here routes a missing VM through the same catch as a failed power-off,
                // making it a failed item and a verdict.
                if (vm == null) {
                    throw new IllegalStateException(Lang.get("services.jobrunner.job.action.site.recovery.action.vm.not.found", vmName));
                }
                // Only OFF counts as done; ON or any other state gets a power-off request.
                if (vm.getPowerState() == VmSummaryProvider.POWER_STATE.OFF) {
                    alerter.l7info("services.jobrunner.job.action.site.recovery.action.vm.already.off", vmName);
                } else {
                    alerter.l7info("services.jobrunner.job.action.site.recovery.action.vm.power.off", vmName);
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
                    // Recording happens only after a successful power-off of a VM that was not
                    // already off, so the cleanup does not power on a VM that was off beforehand.
                    // A context without cleanup info records nothing.
                    SiteRecoveryTestCleanupInfo cleanupInfo = request.getJobRunContext().getSiteRecoveryTestCleanupInfo();
                    if (cleanupInfo != null) {
                        cleanupInfo.accountPowerOn(actionObject.getSourceVid());
                    }
                }
                reportSucceeded(itemExecution, itemPl);
            } catch (Exception e) {
                alerter.error(e);
                verdicts.add(new RunSiteRecoveryActionResponse.Verdict(vmName, Utils.getDescription(e)));
                reportFailed(itemExecution, itemPl);
            }
        }

        // Raised once with every failed VM when any failed; the verdicts serve only this alarm,
        // not the response.
        if (!verdicts.isEmpty()) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new AlarmSr5(gr.reattach(action.getJob()), action, verdicts));
        }
        return handleActionItemResults(request);
    }
}
