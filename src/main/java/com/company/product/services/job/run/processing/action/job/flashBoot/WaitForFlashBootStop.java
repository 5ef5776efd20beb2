/*
 * Blocks the main run while the flash boot state stays RUNNING_VMS, polling it once a second. It
 * returns skipped when there is no state or the VMs are not running, and succeeded once another
 * thread moves the state away from RUNNING_VMS. It returns stopped when the run is stopped, its
 * schedule end time is out of limits, or the thread is interrupted.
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
 * Keeps a flash boot job running while its VMs run from their backups, until the VMs are to be
 * discarded (a DISCARD message) or the job is stopped; the post run then discards them. A stop of
 * this wait is the normal end of such a run, so it does not count as a stopped run.
 */
@Component(WaitForFlashBootStop.BEAN_NAME)
@Scope("prototype")
public class WaitForFlashBootStop extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "WaitForFlashBootStop";

    /**
     * Polling period, so a change of state is seen at most about one second late.
     */
    private static final long CHECK_INTERVAL_MS = 1000;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        FlashBootJobState state = context.getActionState(FlashBootJobState.class);
        if (state == null || state.getState() != FlashBootJobState.STATE.RUNNING_VMS) {
            return RunJobActionResponse.skipped();
        }
        alerter.l7info("services.jobrunner.job.action.fb.wait.for.stop");
        while (state.getState() == FlashBootJobState.STATE.RUNNING_VMS) {
            if (context.isStoppedOrScheduleEndTimeNotInLimits()) {
                return RunJobActionResponse.stopped();
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return RunJobActionResponse.stopped();
            }
        }
        return RunJobActionResponse.succeeded();
    }
}
