/*
 * Main job-object step that resolves the target VM from the source object's target vid and may
 * power it on. It skips when there is no target, when the power-on option is not set, or when the
 * VM is already on. Otherwise it logs the VM name and sends one power-on request to the hypervisor
 * discovery service.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers on the recovered VM when the job options ask for it; otherwise it is left powered off.
 */
@Component(ManageTargetVmPowerState.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ManageTargetVmPowerState extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ManageTargetVmPowerState";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // A missing target vid gives null without an inventory lookup. Either way, a null
            // target ends the step as skipped rather than failed.
            VirtualMachine targetVm = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (targetVm == null) {
                return RunJobObjectActionResponse.skipped();
            }
            // Boolean.TRUE.equals treats an unset option as false, so a null option skips. A VM
            // already on is skipped too, so running the step again sends no second power-on.
            if (!Boolean.TRUE.equals(job.getJobOptions().getPowerVmsOn())
                    || targetVm.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                return RunJobObjectActionResponse.skipped();
            }
            alerter.l7info("services.jobrunner.jo.action.target.vm.power.on", targetVm.getName());
            // The true flag requests power on.
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(targetVm, true));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures, including a failed power-on request, are retryable. On a retry, the
            // already-on check above keeps the step from repeating a power-on that took effect.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
