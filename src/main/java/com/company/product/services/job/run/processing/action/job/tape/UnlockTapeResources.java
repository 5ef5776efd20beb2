/*
 * Reads the tape execution state from the run context and releases each resource recorded there in
 * a fixed order, resetting each field once it is released. Locks go first, then the transporter
 * load, then the bandwidth allocation, then the job's transporter registration. A run with no
 * state is skipped. The last step marks the state as no longer holding all resources for the job.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.lock.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a tape job, releases what its job objects kept for the next one: the locks of the
 * cartridges, drives and libraries, the transporter load, the bandwidth allocation and the job's
 * transporter registration.
 */
@Component(UnlockTapeResources.BEAN_NAME)
@Scope("prototype")
public class UnlockTapeResources extends AbstractJobTapeAction implements SupportsPostRun {

    public static final String BEAN_NAME = "UnlockTapeResources";

    @Autowired
    private LockService lockService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    /**
     * Every release runs inside one try. If any call throws, the catch returns failed, and the
     * releases after it, along with the final flag reset, do not happen.
     */
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(request.getContext());
            if (tapeJobState == null) {
                return RunJobActionResponse.skipped();
            }
            // Locks are cleared from the state right after unlocking, so a second pass over the
            // same state finds no locks left to unlock.
            lockService.unlock(tapeJobState.getLocks());
            tapeJobState.clearLocks();

            LoadResult loadResult = tapeJobState.getLoadResult();
            if (loadResult != null) {
                // The same request id removes a granted load and also cancels a request still
                // waiting for one. The load result is cleared afterwards, so a later pass skips
                // this block.
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
                transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
                tapeJobState.setLoadResult(null);
            }
            if (tapeJobState.getBandwidthAllocationRequestUuid() != null) {
                jobRunAllocateBandwidthService.stop(tapeJobState.getBandwidthAllocationRequestUuid());
                tapeJobState.setBandwidthAllocationRequestUuid(null);
            }
            Job job = gr.reattach(request.getContext().getJob());
            transporterService.unregisterJobRun(job);
            // Reached only after every release above has returned, so the flag is never reset
            // while something is still held.
            tapeJobState.setHasAllResourcesForJob(false);
            alerter.l7info("services.tape.job.unlocked.resources");
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }
}
