/*
 * Both phases call analyze, which finds the run's FlashBootJobState in the context or creates one.
 * While the state is STARTING, analyze decides it from the job objects' runtime statuses, read
 * through gr; any other state is left as it is. The state is logged on every call. A state that
 * the main run has already settled is therefore kept by the post run.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the job objects were booted, tells whether the job has VMs running from their backups
 * (RUNNING_VMS) or none could be booted (FAILED). In the post run the same check runs for a boot
 * that did not get that far, so the post run discards whatever was booted; a state already past
 * STARTING is kept.
 */
@Component(AnalyzeFlashBootStateAfterRun.BEAN_NAME)
@Scope("prototype")
public class AnalyzeFlashBootStateAfterRun extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "AnalyzeFlashBootStateAfterRun";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return analyze(request.getContext());
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return analyze(request.getContext());
    }

    private RunJobActionResponse analyze(JobRunContext context) {
        try {
            FlashBootJobState state = context.getActionState(FlashBootJobState.class);
            // The first call creates the state as STARTING so the check below can settle it; later
            // calls and other actions find the same object in the context.
            if (state == null) {
                state = new FlashBootJobState(FlashBootJobState.STATE.STARTING);
                context.addActionState(state);
            }
            // Only STARTING is decided, so the post run keeps whatever state the main run set.
            if (state.getState() == FlashBootJobState.STATE.STARTING) {
                // One job object with a running VM is enough for RUNNING_VMS; none, or no objects
                // at all, gives FAILED.
                state.setState(hasRunningVms(context.getJob()) ? FlashBootJobState.STATE.RUNNING_VMS : FlashBootJobState.STATE.FAILED);
            }
            alerter.l7info("services.jobrunner.job.action.fb.state", state.getState());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // A failed read leaves the state at STARTING, so a later call decides it again.
            return RunJobActionResponse.failed(t);
        }
    }

    private boolean hasRunningVms(Job initialJob) throws Exception {
        // Reads inside one read of gr with the job reattached; the Boolean comes back through the
        // generic closure, hence the unchecked casts.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                for (JobObject jobObject : job.getObjects()) {
                    JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
                    // An object without runtime info counts as not running.
                    if (runtimeInfo != null && runtimeInfo.getStatus() == JobObjectRuntimeInfo.STATUS.RUNNING_VM) {
                        return (T) Boolean.TRUE;
                    }
                }
                return (T) Boolean.FALSE;
            }
        });
    }
}
