package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.vmVerification.VmVerificationService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common verification steps for Hyperv VMs. Results are recorded on the job execution step, not
 * returned.
 */
public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction {
    @Autowired
    protected VmVerificationService vmVerificationService;
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    /**
     * Only the screenshot type captures an image; every other type is marked SUCCEEDED as soon as
     * this is reached. An exception from the screenshot leaves the state unchanged for the caller
     * to handle.
     */
    protected void verifyVm(HypervHost host, Long vmId, JobExecutionStep step) throws Exception {
        Job job = gr.reattach(step.getJob());
        JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();
        if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
            File file = vmVerificationService.makeScreenshot(host, vmId);
            jobExecutionStepService.updateScreenshotPath(step, file);
        }
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
    }

    protected void markVerificationFailed(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
    }

    protected void markVerificationSkipped(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
    }
}
