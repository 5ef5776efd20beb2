/*
 * Verifies a VM started by a flash boot job. It polls until the target VM runs, waits the
 * configured delay, then verifies it on its host. The progress listener from the run is kept on
 * the instance so a later discard message can stop it. Any failure is alerted and marks the step
 * failed.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope("prototype")
public class FlashBootVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "ProxmoxFlashBootVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
    /**
     * Only backup-object source types are accepted, and other types fail the verification via the
     * catch.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Set during run and read by post, so post only stops a listener if run got past the source
     * type checks.
     */
    private ProgressListener progressListener;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        Job job = jobObjectRunContext.getJob();
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            progressListener = request.getJobObjectRunListener().getProgressListener();
            // A null VM from the lookup leads to a NullPointerException on the next line, which
            // the catch records as a failed verification.
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            ProxmoxHost host = gr.reattach(vm.getHost());
            //wait up to 60 polls of 5 seconds for the VM to be running
            for (int counter = 0; !virtualMachineService.isRunning(vm) && counter < 60; counter++) {
                Thread.sleep(5 * 1000L);
            }
            Integer delay = job.getJobOptions().getVmVerificationDelay();
            if (delay != null && delay > 0) {
                Thread.sleep(delay * 1000);
            }
            verifyVm(host, vm.getVmId(), step);
        } catch (Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
        }
        // The step state is reread from the store. Failures end up as a skipped response, not a
        // failed one.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState()) ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PROXMOX_FLASH_BOOT_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
        // Only DISCARD stops the listener, and other messages are ignored.
        if (message == CommonConstants.JOB_MESSAGE.DISCARD && progressListener != null) {
            progressListener.stop();
        }
    }
}
