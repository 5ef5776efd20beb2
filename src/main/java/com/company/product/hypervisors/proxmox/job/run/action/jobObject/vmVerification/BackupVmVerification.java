/*
 * Verifies a VM that was created from backup data for backup and backup-copy jobs. It skips when
 * the context says so, when the source is a VM template, or when no VM-creation data copy state
 * exists. Otherwise it finds the target host from the job options, waits the configured delay, and
 * runs verification on the created VM. Every failure is reported to the alerter and recorded as a
 * failed step. The action's response is then derived from the step state that was stored.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance.
 */
@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "ProxmoxBackupVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        //wait for VM's boot, verify it
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        // The flag can be set earlier in the run, for example by the resource-locking action when
        // verification is off or unlicensed.
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        //VM templates are not verified
        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        if (skipForVmTemplate(srcInfo)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        //if vm creation data copy was skipped, VM will not be created
        if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        try {
            Job job = gr.reattach(jobObjectRunContext.getJob());
            // Throws for other job types, and the outer catch turns that into a failed
            // verification.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            VmVerificationDataCopyState state = jobObjectRunContext.getActionState(VmVerificationDataCopyState.class);
            String createdVirtualMachineIdentifier = state.getCreatedVirtualMachineIdentifier();

            // The verification target inventory id is split into the pair form that the host
            // lookup expects.
            Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(job.getJobOptions().getVmVerificationTargetVid());
            ProxmoxHost host = InventoryUtils.getExisting(gr, targetLuInfo);
            try {
                Integer delay = job.getJobOptions().getVmVerificationDelay();
                // The delay is in seconds, so 30 gives a 30,000 ms sleep. A null or non-positive
                // value means no wait.
                if (delay != null && delay > 0) {
                    Thread.sleep(delay * 1000);
                }
                verifyVm(host, ProxmoxIdentifierUtil.getVmIdAsLong(createdVirtualMachineIdentifier), step);
            } catch (Throwable t) {
                alerter.error(t);
                markVerificationFailed(step);
                return RunJobObjectActionResponse.skipped();
            }
        } catch (Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
            return RunJobObjectActionResponse.skipped();
        }

        // The step is reloaded to read the stored state. Only SUCCEEDED gives a succeeded
        // response, and anything else reports skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState()) ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PROXMOX_BACKUP_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Completing this action ends the VM verification logical step.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
