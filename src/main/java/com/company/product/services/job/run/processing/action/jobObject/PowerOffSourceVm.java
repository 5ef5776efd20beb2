/*
 * Main job-object step that maps the job object's vid back to the VM it was replicated from and
 * powers that VM off. Real-time replica failover uses its own mapping. Every check that does not
 * hold, whether the option, the mapping, the vid type or the power state, ends in skipped rather
 * than failed. A power-off request is sent only when all checks hold.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
 * After a failover, powers off the VM the replica was replicated from, when the job options ask
 * for it, so only the recovered VM runs. A source that is gone or already off is left as it is.
 */
@Component(PowerOffSourceVm.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PowerOffSourceVm extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "PowerOffSourceVm";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            // The option is checked first, so no lookups run when it is off, and null counts as
            // off.
            if (!Boolean.TRUE.equals(job.getJobOptions().getPowerSourceVmsOff())) {
                return RunJobObjectActionResponse.skipped();
            }
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // REAL_TIME_REPLICA_FAILOVER jobs resolve the source through the real-time replication
            // mapping. Every other job type uses the regular replication mapping.
            String sourceVid = job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER
                    ? jobService.getRealtimeReplicationSourceVidFromTargetVid(sourceObject.getSourceVid())
                    : jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
            // A vid that is not a VM is skipped, as is a missing one, before any inventory lookup.
            if (sourceVid == null || !InventoryTypeService.isVm(sourceVid)) {
                return RunJobObjectActionResponse.skipped();
            }
            VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
            // Only a VM whose power state is ON is powered off. Any other state, or a null lookup
            // result, is skipped.
            if (sourceVm == null || sourceVm.getPowerState() != VmSummaryProvider.POWER_STATE.ON) {
                return RunJobObjectActionResponse.skipped();
            }
            alerter.l7info("services.jobrunner.jo.action.power.off.source.vm", sourceVm.getName());
            // The false flag requests power off.
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(sourceVm, false));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures are retryable. A retry after a power-off that took effect finds the VM not
            // ON and skips.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
