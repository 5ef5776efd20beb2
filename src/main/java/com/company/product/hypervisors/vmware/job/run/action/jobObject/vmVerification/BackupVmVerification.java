/*
 * Verifies a VM created by a backup or backup copy job. It connects to vSphere on the host named
 * by the job's verification target and passes the created VM to verifyVm. Before connecting, run
 * checks four conditions in order: the context's skip flag, a template source, no recorded
 * VmVerificationDataCopyState, and a TargetHostLicenseState that reports a free license. Any of
 * these marks the step skipped. The VM's managed object id comes from the data copy state and the
 * host from the target inventory item, so the action that records that state must run first. The
 * result is read back from the step's stored verification state.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so Spring creates a new instance for each
 * lookup.
 */
@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareBackupVmVerification";

    /**
     * Passed to assertSupportedJob at the start of the try block in run, so anything it raises is
     * caught there and recorded as a failed verification.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);


    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

        // The flag is set by CheckTargetHostLicense or LockVmVerificationResources when the job
        // options or licensing rule verification out.
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        final Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        if (skipForVmTemplate(srcInfo)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        // Without the data copy state there is no created VM id to connect to, so the step is
        // marked skipped rather than failed.
        if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        // Added by CheckTargetHostLicense; a null state, when that action returned before storing
        // one, is treated like a paid host and verification goes ahead.
        final TargetHostLicenseState licenseState = jobObjectRunContext.getActionState(TargetHostLicenseState.class);
        if (licenseState != null && licenseState.getFree()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        // Declared before the try so the finally block can log out of a connection that was
        // opened, even when verification throws.
        ServiceInstance si = null;
        try {
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);

            final VmVerificationDataCopyState vmVerificationDataCopyState = jobObjectRunContext.getActionState(VmVerificationDataCopyState.class);
            // The closure reattaches the job and looks up the target inventory item by the
            // verification target vid in the job options. That item's discovery item supplies the
            // host, and the data copy state supplies the VM's managed object id.
            final VmwareVmInfo vmInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final Job job = gr.reattach(jobObjectRunContext.getJob());

                    final String targetLuVid = job.getJobOptions().getVmVerificationTargetVid();
                    final DiscoveryItemAware<VmwareDiscoveryItem> targetLu
                            = (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils.getExisting(gr, targetLuVid);
                    final VmwareDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();

                    final String morId = vmVerificationDataCopyState.getCreatedVirtualMachineIdentifier();
                    final VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);

                    return (T) new VmwareVmInfo(morId, hostInfo);
                }
            });

            alerter.l7info("vmware.backup.vm.verification.proxy.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());

            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            final VirtualMachine vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
            verifyVm(vmwareVm, srcInfo, step, request.getJobObjectRunListener().getProgressListener());
        } catch (final Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
            return RunJobObjectActionResponse.skipped();
        } finally {
            // Logging out ends the vSphere session on every exit path: success, failure, and the
            // return inside catch.
            if (si != null) {
                si.getServerConnection().logout();
            }
        }

        // The outcome is taken from the step's stored verification state, not from verifyVm. Only
        // SUCCEEDED maps to succeeded; any other state maps to skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded()
                : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(final JobObjectRunContext jobObjectRunContext) {
        // A fixed weight that does not depend on the context.
        return CommonConstants.VMWARE_BACKUP_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(final Job.TYPE jobType) {
        // Ends the VM_VERIFICATION logical step for every job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
