/*
 * Runs the locking in AbstractLockVmVerificationResources.doLocking only when the same conditions
 * the verification actions use allow it. It returns skipped when the skip flag is already set,
 * when the job options or licensing rule verification out (setting the flag for later actions),
 * for template sources, and when a stored TargetHostLicenseState reports a free target host.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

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

    public static final String BEAN_NAME = "VmwareLockVmVerificationResources";

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        if (jobObjectRunContext.isSkipVmVerification()) {
            return RunJobObjectActionResponse.skipped();
        }

        final Job job = jobObjectRunContext.getJob();
        final JobOptions jobOptions = job.getJobOptions();
        // Repeats the check in CheckTargetHostLicense, so this action reaches the same decision
        // whether or not that action set the flag earlier.
        final boolean runVmVerification = !JobOptions.VM_VERIFICATION_TYPE.NONE.equals(jobOptions.getVmVerificationType())
                && licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        if (!runVmVerification) {
            jobObjectRunContext.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped();
        }

        final Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        if (skipForVmTemplate(srcInfo)) {
            return RunJobObjectActionResponse.skipped();
        }

        // A null state, meaning no license check stored one, falls through to locking.
        final TargetHostLicenseState licenseState = jobObjectRunContext.getActionState(TargetHostLicenseState.class);
        if (licenseState != null && licenseState.getFree()) {
            return RunJobObjectActionResponse.skipped();
        }

        // The doLocking response is returned unchanged.
        return doLocking(jobObjectRunContext);
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(final int mainRunCounter, final Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
