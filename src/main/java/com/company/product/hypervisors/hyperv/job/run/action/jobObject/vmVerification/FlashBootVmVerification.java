/*
 * Runs VM verification for a flash boot job whose source object is a backup object. Unlike backup
 * verification, it takes the VM from the source object's target vid rather than from a data copy
 * state. run checks the job and source types, resolves the VM's own host and builds its WS-Man
 * handle, keeps the run listener's progress listener, and delegates to the inherited
 * runVmVerification. post stops that stored listener when a DISCARD message arrives, which ties a
 * running verification to its later cancellation. Exceptions mark the step failed, and only a
 * SUCCEEDED verification state gives a succeeded response.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope("prototype")
public class FlashBootVmVerification extends AbstractVmVerificationAction {

    public static final String BEAN_NAME = "HypervFlashBootVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
        CollectionUtils.<Job.TYPE>set(Job.TYPE.FLASH_BOOT);
    
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE =
            CollectionUtils.<HasTypeId>set(ResourceConstants.TYPE.BACKUP_OBJECT);
    /**
     * Set only in run and null until then; post checks for null, so a DISCARD that arrives before
     * run reaches this point does nothing.
     */
    private ProgressListener progressListener;
    
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        
        final Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        final JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        // No skip flag or data copy state is checked here, so verification is attempted for every
        // supported flash boot object.
        try {
            final Job job = gr.reattach(jobObjectRunContext.getJob());
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            final Pair<Msvm_ComputerSystem, HypervService> info = resolveScreenshotTarget(sourceObject.getTargetVid());
            // Captured only after the target has resolved, so if resolution throws, the field
            // stays null and post has nothing to stop.
            progressListener = request.getJobObjectRunListener().getProgressListener();
            runVmVerification(job, request.getJobObjectRunListener(), srcInfo, step, info.getOne(), info.getTwo());
        }
        catch(Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
        }
        
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState()) ?
                RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    /**
     * Wrapped in closure
     * @param targetVid
     * @return pair of msvm_ComputerSystem and HypervService.
     * @throws Exception
     */
    private Pair<Msvm_ComputerSystem, HypervService> resolveScreenshotTarget(final String targetVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The host is the target VM's own host rather than a host named in the job
                // options, and the VM is looked up by its own UUID.
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, targetVid);
                HypervHost targetLu = vm.getHost();
                HypervService hypervService = HypervUtils.createHypervService(gr, targetLu);
                Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
                return (T)new ImmutablePair<Msvm_ComputerSystem, HypervService>(hypervVm, hypervService);
            }
        });
    }
    
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.HYPERV_FLASH_BOOT_CREATE_SCREENSHOT_WEIGHT;
    }

    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
        // Only DISCARD with a captured listener is acted on; every other message is ignored.
        if(message==CommonConstants.JOB_MESSAGE.DISCARD && progressListener!=null){
            progressListener.stop();
        }
    }
}
