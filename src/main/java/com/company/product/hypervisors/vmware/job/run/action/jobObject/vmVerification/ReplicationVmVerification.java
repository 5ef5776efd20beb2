/*
 * Verifies a replica VM by starting it for a short time. It resolves the replication job object's
 * target VM, opens a vSphere connection, and turns off start-connected on each network card that
 * has it. It then powers the VM on and runs verifyVm. The inner finally reverts the VM to its
 * current snapshot, which discards these changes, and then logs out. Both nested catch blocks log
 * the error, mark the step failed and return skipped. The outer one covers the job type check and
 * inventory lookup, the inner one the vSphere work.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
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
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationVmVerification.BEAN_NAME)
@Scope("prototype")
public class ReplicationVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareReplicationVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.REPLICATION);


    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        try {
            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            final VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);

            // Declared inside the outer try but outside the inner one, so the inner finally can
            // revert and log out whatever was created before an error.
            ServiceInstance si = null;
            com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
            try {
                si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
                vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);

                // Runs before power-on so the VM starts with those cards disconnected. If
                // reconfiguration fails, the exception skips power-on, and the finally still
                // reverts.
                reconfigureNetworkCards(vmwareVm);

                // A null host argument lets vSphere choose where to power on. waitForTask blocks
                // until the task ends.
                final Task powerOnTask = vmwareVm.powerOnVM_Task(null);
                powerOnTask.waitForTask();
                final TaskInfo taskInfo = powerOnTask.getTaskInfo();
                // Any final state other than success marks the step failed without calling
                // verifyVm. The finally still reverts the VM and logs out.
                if (taskInfo.getState() != TaskInfoState.success) {
                    markVerificationFailed(step);
                    return RunJobObjectActionResponse.skipped();
                }
                verifyVm(vmwareVm, vm, step, request.getJobObjectRunListener().getProgressListener());
            } catch (final Throwable t) {
                alerter.error(t);
                markVerificationFailed(step);
                return RunJobObjectActionResponse.skipped();
            } finally {
                // Reverting runs on every exit once the VM handle exists, including the early
                // returns above. It comes before logout because it needs the open connection.
                revertVm(vmwareVm);
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        } catch (final Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
            return RunJobObjectActionResponse.skipped();
        }

        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded()
                : RunJobObjectActionResponse.skipped();
    }

    /**
     * Does nothing for a null handle, meaning no VM object was created. Otherwise it reverts with
     * suppressPowerOn set to true and waits, and only logs errors, so it never throws out of the
     * finally block.
     */
    private void revertVm(final com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        if (vmwareVm != null) {
            try {
                final Task revertTask = vmwareVm.revertToCurrentSnapshot_Task(null, true);
                revertTask.waitForTask();
            } catch (final Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Builds one edit spec for each Ethernet card whose connectable has startConnected set,
     * clearing that flag on the device object before adding it. When no card qualifies, no
     * reconfigure task is sent. Example: three cards, two starting connected, give a two-element
     * deviceChange array.
     */
    private void reconfigureNetworkCards(final com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
        final List<VirtualDeviceConfigSpec> specs = new ArrayList<VirtualDeviceConfigSpec>();

        final VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();
        for (final VirtualDevice device : devices) {
            if (device instanceof VirtualEthernetCard) {
                //noinspection ConstantConditions
                if (device.getConnectable().isStartConnected()) {
                    final VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
                    device.getConnectable().setStartConnected(false);
                    nicSpec.setDevice(device);
                    nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
                    specs.add(nicSpec);
                }
            }
        }

        if (!specs.isEmpty()) {
            final VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
            vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));
            final Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
            String state = task.waitForTask();
            // The state string from waitForTask is compared with success ignoring case. Any other
            // value throws, and run's inner catch turns that into a failed step.
            if (!Task.SUCCESS.equalsIgnoreCase(state)) {
                throw new Exception("Network card reconfiguration did not succeed");
            }
        }
    }

    @Override
    public int getRunWeight(final JobObjectRunContext jobObjectRunContext) {
        // A fixed weight that does not depend on the context.
        return CommonConstants.VMWARE_REPLICATION_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(final Job.TYPE jobType) {
        // Ends the VM_VERIFICATION logical step for every job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
