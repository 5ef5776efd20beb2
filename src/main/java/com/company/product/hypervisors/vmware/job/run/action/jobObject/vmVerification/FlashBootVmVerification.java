/*
 * Verifies the VM that a flash boot job object has already brought up, found through the source
 * object's target vid rather than a data copy state. run accepts only FLASH_BOOT jobs with a
 * backup object source. It resolves the inventory VM to a host and managed object id, opens a
 * vSphere connection, and passes the VM to verifyVm with the request's progress listener. The
 * listener is kept in a field so post can stop it when the job is discarded. Errors mark the step
 * failed and raise an extra alarm when the root cause is RestrictedVersion.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError147;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope("prototype")
public class FlashBootVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareFlashBootVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.FLASH_BOOT);

    private static final Set<HasTypeId> SUPPORTED_JO_TYPE =
            CollectionUtils.set(new HasTypeId[]{ResourceConstants.TYPE.BACKUP_OBJECT});

    /**
     * Written by run and read by post. It stays null until run reaches verification, and a discard
     * before then does nothing.
     */
    private ProgressListener progressListener;


    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        final Job job = jobObjectRunContext.getJob();

        // Declared before the try so catch can tell whether the inventory VM was resolved before
        // the error, and finally can log out.
        VirtualMachine vm = null;
        ServiceInstance si = null;
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            final VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);

            alerter.l7info("vmware.service.flash.boot.vm.verification.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());
            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            final com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);

            progressListener = request.getJobObjectRunListener().getProgressListener();
            verifyVm(vmwareVm, vm, step, progressListener);
        } catch (final Throwable t) {
            alerter.error(t);

            // The alarm needs the VM as its subject, so it is raised only when the failure came
            // after the inventory lookup.
            if (vm != null) {
                final Throwable cause = Utils.getRootCause(t);
                // Raises the same EventError147 that CheckTargetHostLicense raises for free hosts,
                // but with event source JOB instead of JOB_EXECUTION.
                if (cause instanceof RestrictedVersion) {
                    alerter.alarmError(EventConstants.SOURCE.JOB, new EventError147(job, vm, eventRenderingService.describe(activity, job.getHvType()),
                            job.getJobOptions().getVmVerificationType()));
                }
            }

            // There is no return here, so control reaches the state check below, which yields
            // skipped for a failed step.
            markVerificationFailed(step);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }

        // The response comes from the reattached step's verification state: succeeded only for
        // SUCCEEDED, otherwise skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded()
                : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(final JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.VMWARE_FLASH_BOOT_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public void post(final JobObjectRunContext context, final CommonConstants.JOB_MESSAGE message) {
        // Only DISCARD stops the listener; other messages are ignored. The null check covers a
        // discard that arrives before run stored a listener.
        if (CommonConstants.JOB_MESSAGE.DISCARD.equals(message) && progressListener != null) {
            progressListener.stop();
        }
    }
}
