/*
 * Runs VM verification after a Hyper-V backup or backup copy, against the VM identifier that the
 * data copy step recorded. run skips when the context's skip flag is set or when no
 * VmVerificationDataCopyState exists. Otherwise it resolves the verification host from the job
 * options and builds a WS-Man computer system handle for that VM, then passes both to the
 * inherited runVmVerification. The outcome is read back from the execution step's verification
 * state: only SUCCEEDED gives a succeeded response, and run never returns a failed response.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction {

    public static final String BEAN_NAME = "HypervBackupVmVerification";
    
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        
        // The skip flag is set by LockVmVerificationResources when verification is off or not
        // licensed.
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }
        
        final Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        
        // no data copy state recorded for verification - skip
        if(!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }
        
        try {
            final Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // Identifier of the VM created during data copy; it is the one whose screen the
            // verification inspects.
            final String createdVirtualMachineIdentifier = jobObjectRunContext.getActionState(VmVerificationDataCopyState.class).getCreatedVirtualMachineIdentifier();
            Pair<Msvm_ComputerSystem, HypervService> info = resolveScreenshotTarget(job, createdVirtualMachineIdentifier);
            
            runVmVerification(job, request.getJobObjectRunListener(), srcInfo, step, info.getOne(), info.getTwo());
        }
        catch(Throwable t) {
            // A verification error marks the step failed, but the job object is reported as
            // skipped rather than failed.
            alerter.error(t);
            markVerificationFailed(step);
            return RunJobObjectActionResponse.skipped();
        }
        
        // The step is reattached before reading, so a state recorded during runVmVerification is
        // seen; any state other than SUCCEEDED, including none, yields skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState()) ?
                RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    /**
     * Wrapped in closure
     * @param job
     * @param uuid
     * @return pair of msvm_ComputerSystem and HypervService.
     * @throws Exception
     */
    private Pair<Msvm_ComputerSystem, HypervService> resolveScreenshotTarget(final Job job, final String uuid) throws Exception {
        // The host comes from the job's verification target vid; if that vid is not a HypervHost
        // the cast throws, and run's catch marks the step failed.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                HypervHost targetLu = (HypervHost) InventoryUtils.getExisting(
                        gr, localJob.getJobOptions().getVmVerificationTargetVid());
                HypervService hypervService = HypervUtils.createHypervService(gr, targetLu);
                Msvm_ComputerSystem hypervVm = HypervUtils.createVm(uuid, hypervService);
                return (T)new ImmutablePair<Msvm_ComputerSystem, HypervService>(hypervVm, hypervService);
            }
        });
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight for this action, independent of the context passed in.
        return CommonConstants.HYPERV_BACKUP_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Completing this action finishes the VM_VERIFICATION step for every job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }

}
