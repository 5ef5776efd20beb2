/*
 * Runs boot verification of a Proxmox replica after a replication job, unless the run context asks
 * to skip it. It resolves the replica VM and its host, then rewrites every virtual NIC's config
 * with link_down=1. It waits out any snapshot-delete lock, powers the VM on, waits for it to run
 * plus an optional delay, and calls verifyVm. Once the NIC update has been applied, the finally
 * block rolls the VM back to its last savepoint. Any failure is reported through alerter, marks
 * the step failed and yields a skipped response; otherwise the step's stored verification state
 * decides the result.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.google.gson.JsonObject;
import com.nakivo.nbr.controller.proxmox.utils.StringUtils;
import com.nakivo.nbr.controller.proxmox.utils.Vm;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for verifying Proxmox VM after performing replication job.
 */
@Component(ReplicationVmVerification.BEAN_NAME)
@Scope("prototype")
public class ReplicationVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
    /**
     * Used only to poll whether the replica reports running after power-on.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Prototype scope means each lookup of this bean name gets a fresh instance.
     */
    public static final String BEAN_NAME = "ProxmoxReplicationVmVerification";
    /**
     * Passed to assertSupportedJob at the start of run, so only replication jobs get past that
     * check.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

        // Skipping returns before any Proxmox call and records the step as skipped.
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        try {
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The VM verified is the replica found through the source object's target vid, not the
            // source VM.
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
            final ProxmoxHost host = gr.reattach(vm.getHost());

            // The inner finally sits inside this try-with-resources body, so the rollback runs
            // before the service is closed.
            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
                // Set only after the NIC update call returns, so failures while reading config or
                // waiting on the lock never trigger a rollback.
                boolean neededRevert = false;
                try {
                    GetVirtualMachineConfigResponse res = service.getVirtualMachineConfig(
                            new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId())
                    );
                    JsonObject updateVmNetworkConfig = new JsonObject();
                    // With no NICs nothing is changed, started or verified, and the result falls
                    // through to the step's existing verification state.
                    if (!res.getVmConfig().getNetworks().isEmpty()) {
                        for (VirtualNic virtualNic : res.getVmConfig().getNetworks()) {
                            // Each value is rebuilt as a comma-separated net string starting from
                            // getUuid and appending only non-empty options; with bridge vmbr0 and
                            // tag 10 it becomes "<uuid>,bridge=vmbr0,tag=10,link_down=1".
                            String nicConfig = virtualNic.getUuid();
                            if (!StringUtils.isEmpty(virtualNic.getBridge())) {
                                nicConfig += ",bridge=" + virtualNic.getBridge();
                            }
                            if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                                nicConfig += ",firewall=" + virtualNic.getFirewall();
                            }
                            if (!StringUtils.isEmpty(virtualNic.getRate())) {
                                nicConfig += ",rate=" + virtualNic.getRate();
                            }
                            if (!StringUtils.isEmpty(virtualNic.getTag())) {
                                nicConfig += ",tag=" + virtualNic.getTag();
                            }
                            // Forcing link_down=1 on every NIC keeps the replica's network links
                            // down while it boots for verification.
                            nicConfig += ",link_down=1";
                            updateVmNetworkConfig.addProperty(virtualNic.getName(), nicConfig);
                        }

                        //we must wait until the VM is available
                        int counter = 0;
                        boolean isReady = false;
                        // Polls up to 60 times, 5 seconds apart (about 5 minutes), while the lock
                        // equals snapshot-delete ignoring case; no lock or any other lock counts
                        // as ready.
                        while (!isReady && counter < 60) {
                            GetVirtualMachineConfigResponse vmConfigResponse = service.getVirtualMachineConfig(
                                    new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
                            VirtualMachineConfig vmConfig = vmConfigResponse.getVmConfig();
                            if (vmConfig.getLock() != null && vmConfig.getLock().equalsIgnoreCase("snapshot-delete")) {
                                //proxmox VM will be in lock status during executing snapshot-delete process
                                Thread.sleep(5000L);
                                counter++;
                            } else {
                                isReady = true;
                            }
                        }
                        // Thrown into the catch below with neededRevert still false, so nothing is
                        // rolled back.
                        if (!isReady) {
                            throw new Exception("VM is locked by snapshot delete action");
                        }
                        // The update sends the NIC values built from the config read before the
                        // lock wait.
                        service.updateVirtualMachine(host.getApiHostId(), vm.getVmId().toString(), updateVmNetworkConfig.toString());
                        neededRevert = true;

                        service.powerOnVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()));
                        //wait for VM is ready
                        int count = 0;
                        // Up to 100 polls, 3 seconds apart (about 5 minutes); the loop ends either
                        // way and the delay and verification follow.
                        while (!virtualMachineService.isRunning(vm) && count < 100) {
                            Thread.sleep(3000L);
                            count += 1;
                        }

                        final Integer delay = job.getJobOptions().getVmVerificationDelay();
                        // The delay is taken in seconds; null or zero or negative skips the wait.
                        if (delay != null && delay > 0) {
                            Thread.sleep(delay * 1000);
                        }

                        // The outcome is read back from the step's verification state at the end
                        // of run.
                        verifyVm(host, vm.getVmId(), step);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    markVerificationFailed(step);
                    return RunJobObjectActionResponse.skipped();
                } finally {
                    if (neededRevert) {
                        // If the rollback throws, that exception replaces this block's return and
                        // reaches the outer catch, which also marks the step failed.
                        revertVm(service, vm.getVmId().toString(), host.getApiHostId(), getLatestSpUuidFromVm(vm));
                    }
                }
            }
        } catch (Throwable t) {
            // Covers the job type check, the lookups, service creation and close, and rollback
            // errors.
            alerter.error(t);
            markVerificationFailed(step);
            return RunJobObjectActionResponse.skipped();
        }

        // Succeeded only when the step's stored state is SUCCEEDED; any other state gives skipped.
        return (JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())) ?
                RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    /**
     * Sends node, vmid and snapname both as separate arguments and as a JSON string; the node
     * value here is the host's API host id.
     */
    private void revertVm(ProxmoxService service, String vmId, String nodeId, String snapshot) throws Exception {
        JsonObject vmSnapshotConfig = new JsonObject();
        vmSnapshotConfig.addProperty("node", nodeId);
        vmSnapshotConfig.addProperty("vmid", vmId);
        vmSnapshotConfig.addProperty("snapname", snapshot);
        Vm.rollbackVmToSnapshot(service, nodeId, vmId, snapshot, vmSnapshotConfig.toString());
    }

    /**
     * Reads the last savepoint UUID from a reattached VM inside a readAndReturn closure; the
     * generic cast yields the String the caller expects.
     */
    private String getLatestSpUuidFromVm(final VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                final VirtualMachine virtualMachine = gr.reattach(vm);
                return (T) virtualMachine.getLastSavepointUuid();
            }
        });
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight, whatever the run context holds.
        return CommonConstants.PROXMOX_REPLICATION_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Completion is reported as VM_VERIFICATION for every job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
