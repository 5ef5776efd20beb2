/*
 * Makes sure the run context holds a FlashBootJobState before the flash boot main run, creating
 * one at STARTING only when none exists, then logs the state it found or set. Because an existing
 * state is never replaced, a DISCARDING set earlier by a message survives, and later actions such
 * as WaitForFlashBootStop read this same state object.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Opens the flash boot state of the run: the job's VMs are starting. A discard asked for before
 * (the state already set to DISCARDING by a message) is kept.
 */
@Component(AnalyzeFlashBootStateBeforeRun.BEAN_NAME)
@Scope("prototype")
public class AnalyzeFlashBootStateBeforeRun extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "AnalyzeFlashBootStateBeforeRun";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        // Checking first keeps a single state object per run, so every action sees the same
        // instance.
        if (!context.hasActionState(FlashBootJobState.class)) {
            context.addActionState(new FlashBootJobState(FlashBootJobState.STATE.STARTING));
        }
        alerter.l7info("services.jobrunner.job.action.fb.state", context.getActionState(FlashBootJobState.class).getState());
        return RunJobActionResponse.succeeded();
    }
}
