/*
 * Decides whether VM verification runs for a Proxmox job object before it locks the resources it
 * needs. Verification is dropped when the context already says skip, when the job's verification
 * type is NONE, or when the license lacks the flash VM boot verification property. VM templates
 * are skipped too. Otherwise the base class locking is used.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.AbstractLockVmVerificationResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(LockVmVerificationResources.BEAN_NAME)
@Scope("prototype")
public class LockVmVerificationResources extends AbstractLockVmVerificationResources {
    public static final String BEAN_NAME = "ProxmoxLockVmVerificationResources";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        JobObjectRunContext jobObjectRunContext = request.getContext();

        // An earlier decision is honored without checking the license again.
        if (jobObjectRunContext.isSkipVmVerification()) {
            return RunJobObjectActionResponse.skipped();
        }

        Job job = jobObjectRunContext.getJob();
        JobOptions jobOptions = job.getJobOptions();
        // Both conditions must hold. The license check only runs when a verification type other
        // than NONE is set.
        boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType()
                && licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);

        if (!runVmVerification) {
            // The skip flag is stored in the shared run context so later verification actions,
            // such as the backup one, skip without rechecking.
            jobObjectRunContext.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped();
        }

        //VM templates are not verified
        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        // Templates return skipped without setting the context flag.
        if (skipForVmTemplate(srcInfo)) {
            return RunJobObjectActionResponse.skipped();
        }

        return doLocking(jobObjectRunContext);
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // This action opens the VM verification logical step, whatever the run counter or job
        // type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
