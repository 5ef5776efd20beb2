/*
 * Decides whether VM verification can run for a job object and records whether the verification
 * target host has a free ESX license. First it checks that the job options ask for verification
 * and that licensing allows flash VM boot verification. If either fails, it sets the context's
 * skip flag, which the lock and verification actions test later. For a source that is not a
 * template, it reads the target host's license editions from inventory and raises an alarm when
 * the license is free. It then stores a TargetHostLicenseState that LockVmVerificationResources
 * and BackupVmVerification read. Errors give a failed response that cannot be retried.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError147;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CheckTargetHostLicense.BEAN_NAME)
@Scope("prototype")
public class CheckTargetHostLicense extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareCheckTargetHostLicense";


    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();

            final Job job = jobObjectRunContext.getJob();
            final JobOptions jobOptions = job.getJobOptions();
            // The verification type is tested first, so licensing is not queried when the type is
            // NONE.
            final boolean runVmVerification = !JobOptions.VM_VERIFICATION_TYPE.NONE.equals(jobOptions.getVmVerificationType())
                    && licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);

            if (!runVmVerification) {
                jobObjectRunContext.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped();
            }

            final Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
            // Templates return without setting the skip flag or storing a license state, so later
            // actions make their own template check.
            if (skipForVmTemplate(srcInfo)) {
                return RunJobObjectActionResponse.skipped();
            }

            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // The closure reattaches the source object and reads job options and inventory through
            // isFreeLicense.
            final Boolean isFree = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) isFreeLicense(sourceObject);
                }
            });

            // A free license only raises an alarm here. The skip happens later, in actions that
            // read the stored state.
            if (isFree) {
                final JobTypeDescriptor descriptor = eventRenderingService.describe(getActivityType(), job.getHvType());
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError147(job, srcInfo, descriptor,
                        job.getJobOptions().getVmVerificationType()));
            }

            // Stored for both outcomes, so readers can tell a host checked and found paid (false)
            // from a check that never stored a state (null).
            jobObjectRunContext.addActionState(new TargetHostLicenseState(isFree));
        } catch (final Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Resolves the verification target vid from the reattached job's options to an inventory item,
     * which must implement DiscoveryItemAware. It then asks VmwareUtils whether that discovery
     * item's license editions include the ESX free license.
     */
    private Boolean isFreeLicense(final SourceObject sourceObject) {
        final SourceObject reattachedSourceObject = gr.reattach(sourceObject);
        final Job job = reattachedSourceObject.getJob();

        final String targetLuVid = job.getJobOptions().getVmVerificationTargetVid();
        final DatacenterAware targetLu = InventoryUtils.getExisting(gr, targetLuVid);
        final VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();

        return VmwareUtils.hasEsxFreeLicense(targetDi.getLicenseEditions());
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(final int mainRunCounter, final Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
