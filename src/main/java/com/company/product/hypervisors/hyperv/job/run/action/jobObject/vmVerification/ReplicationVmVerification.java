/*
 * Verifies a replicated Hyper-V VM by booting the replica and running the inherited verification
 * routine against it. The source object is resolved to the target VM and a Hyper-V service for its
 * host. The VM's ethernet ports are then disabled and it is powered on. The finally block powers
 * the VM off and applies its newest snapshot whenever the VM was resolved, even after an error.
 * Errors in the try block are logged, raise an error-145 alarm and mark the step failed instead of
 * leaving run(). The response is read back afterwards from the step's stored verification state.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationVmVerification.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationVmVerification extends AbstractVmVerificationAction {

    /**
     * Spring bean name for this action; prototype scope gives each lookup its own instance.
     */
    public static final String BEAN_NAME = "HypervReplicationVmVerification";

    /**
     * Job types passed to assertSupportedJob; only replication jobs are accepted here.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set( Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

        // Returns before any VM is resolved, so the finally block has nothing to power off or
        // revert on this path.
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }
        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        Pair<Msvm_ComputerSystem, HypervService> vmInfo = null;
        // Declared outside the try so the catch block can name the job in its alarm; it stays null
        // if reattaching or the job-type check throws.
        Job outerLinkOnJob = null;
        try {
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job,SUPPORTED_JOB_TYPE);
            outerLinkOnJob = job;

            vmInfo = resolveScreenshotTarget(jobObjectRunContext.getSourceObject());
            Msvm_ComputerSystem hypervVm = vmInfo.getOne();
            HypervService hypervService = vmInfo.getTwo();
            // Runs before the power-on request, so the replica boots with its ethernet ports
            // already set to disabled.
            reconfigureNetworkCards(hypervVm, hypervService);

            // 2 = enabled (power on)
            int result = hypervVm.requestStateChange(2);
            // A return code of 0 means the power-on request was accepted; any other code raises
            // the alarm and fails the step without running verification.
            if (result == 0) {
                runVmVerification(job, request.getJobObjectRunListener(), srcInfo, step, hypervVm, hypervService);
            } else {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
                markVerificationFailed(step);
            }
        }
        catch (Throwable t) {
            alerter.error(t);
            fireError145Alarm(srcInfo, outerLinkOnJob);
            markVerificationFailed(step);
        }
        finally {
            // vmInfo is non-null only once resolution succeeded; each cleanup call has its own
            // try, so a failed power-off still lets the snapshot revert run.
            if (vmInfo != null) {
                Msvm_ComputerSystem hypervVm = vmInfo.getOne();
                HypervService hypervService = vmInfo.getTwo();
                try {
                    // 3 = disabled (power off)
                    hypervVm.requestStateChange(3);
                } catch (HypervException e) {
                    alerter.error(e);
                }
                try {
                    revertToLatestSnapshot(hypervVm, hypervService);
                } catch (HypervException e) {
                    alerter.error(e);
                }
            }
        }

        // Only a stored SUCCEEDED state maps to succeeded; a failed or unset state is reported as
        // skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState()) ?
                RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    /**
     * job may be null when the failure came before the job was reattached; any exception from
     * building or sending the alarm is logged so the caller can still mark the step failed.
     */
    private void fireError145Alarm(Identifiable srcInfo, Job job) {
        try {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Sorts snapshots by creation time ascending, with missing times placed first, and applies the
     * last one. Example: times 10:00, none and 12:00 sort to none, 10:00, 12:00, so the 12:00
     * snapshot is applied. With no snapshots nothing happens.
     */
    private void revertToLatestSnapshot(Msvm_ComputerSystem hypervVm, HypervService hypervService) throws HypervException {
        List<Msvm_VirtualSystemSettingData> snapshots = hypervVm.getSnapshots();
        if (!snapshots.isEmpty()) {
            snapshots.sort((snap1, snap2) -> {
                if (snap1.getCreationTime() == null) return -1;
                if (snap2.getCreationTime() == null) return 1;
                DateTime snapshot1Date = new DateTime(snap1.getCreationTime());
                DateTime snapshot2Date = new DateTime(snap2.getCreationTime());
                return snapshot1Date.compareTo(snapshot2Date);
            });
            Msvm_VirtualSystemSettingData snapshot = snapshots.get(snapshots.size() - 1);
            String savepointUuid = snapshot.getInstanceID();
            Msvm_VirtualSystemSnapshotService snapshotService = hypervService.getVirtualSystemSnapshotService();
            snapshotService.applySnapshot(InstanceId.fromInstanceId(savepointUuid));
        }
    }

    /**
     * Sets every allocation setting with resource type 33 that is an ethernet port allocation to
     * enabled state 3, then submits all of them in a single modifyResourceSettings call; when none
     * match, no call is made.
     */
    private void reconfigureNetworkCards(Msvm_ComputerSystem hypervVm, HypervService hypervService) throws HypervException {
        List<CIM_ResourceAllocationSettingData> modifiedList = new ArrayList<>();
        List<? extends CIM_ResourceAllocationSettingData> devices = hypervVm.getAllResourceAllocationSettingData();
        for (CIM_ResourceAllocationSettingData device : devices) {
            // 33 = ethernet connection resource type; 3 = disabled
            if ((33 == device.getResourceType().intValue()) && (device instanceof Msvm_EthernetPortAllocationSettingData)) {
                ((Msvm_EthernetPortAllocationSettingData) device).setEnabledState(3);
                modifiedList.add(device);
            }
        }
        if (!modifiedList.isEmpty()) {
            Msvm_VirtualSystemManagementService vms = hypervService.getVirtualSystemManagementService();
            vms.modifyResourceSettings(modifiedList.toArray(new CIM_ResourceAllocationSettingData[modifiedList.size()]));
        }
    }

    /**
     * Runs inside gr.readAndReturn: it reattaches the source object, loads the VM by the object's
     * target vid, builds a Hyper-V service for that VM's host and looks the VM up there by UUID.
     * The result pairs the VM (first) with its service (second).
     */
    private Pair<Msvm_ComputerSystem, HypervService> resolveScreenshotTarget(final SourceObject sourceObject)
            throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                SourceObject localSourceObject = gr.reattach(sourceObject);
                VirtualMachine vm = InventoryUtils.get(gr, localSourceObject.getTargetVid());

                HypervHost targetHost = vm.getHost();
                HypervService hypervService = HypervUtils.createHypervService(gr, targetHost);
                Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
                return (T) new ImmutablePair(hypervVm, hypervService);
            }
        });
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight for this action, whatever the context holds.
        return CommonConstants.HYPERV_REPLICATION_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Reports VM_VERIFICATION as the finishing step for every job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }

}
