/*
 * Decides whether VM verification will run for a Hyper-V job object and, if it will, hands the
 * context to the inherited doLocking. Verification is dropped when the job options request no
 * verification type or when the licensing service refuses flash VM boot verification. In that case
 * run sets the context's skip flag, which BackupVmVerification checks before doing any work, and
 * returns skipped.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.api.licensing.LicensingConstants;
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

    public static final String BEAN_NAME = "HypervLockVmVerificationResources";
    
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final JobOptions jobOptions = jobObjectRunContext.getJob().getJobOptions();

        // Because && short-circuits, licensing is only queried when a verification type other than
        // NONE is configured.
        final boolean runVmVerification = 
            JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType() && 
                licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);

        if(!runVmVerification) {
            // The flag must be set here so that later verification actions can skip without
            // repeating these checks.
            jobObjectRunContext.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped();
        }
        
        return doLocking(jobObjectRunContext);
    }

    /**
     * This action starts the VM_VERIFICATION step regardless of run counter or job type.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }

}
