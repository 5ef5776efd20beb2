/*
 * Holds a tape job object back until the shared cartridge execution order says it is its turn,
 * then lets it go on, and afterwards reports back to that order. run polls isMyTurn with the
 * object's id. Between polls it marks the execution step as waiting and sleeps in one-second
 * slices, watching for a stop request. postRun then calls finish or remove on the same
 * parent-context state, keyed by the object's source vid. The run field carries the outcome of run
 * over to postRun, and prototype scope makes the container create a new instance for each lookup,
 * so the flag is not shared between lookups.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RunJobObjectExecutionOrder.BEAN_NAME)
@Scope("prototype")
public class RunJobObjectExecutionOrder extends AbstractJobObjectTapeAction implements SupportsMainJoRun, SupportsPostJoRun {

    /**
     * Set to true only once run has reached this object's turn, and postRun reads it to choose
     * between finish and remove. It starts false, so an object that failed, was stopped while
     * waiting or never ran is removed from the order.
     */
    private boolean run = false;

    public static final String BEAN_NAME = "RunJobObjectExecutionOrder";
    /**
     * The job types passed to assertSupportedJob in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        Job job = request.getContext().getJob();
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        // Taken from the parent context rather than the object's own context, and postRun reaches
        // the same state by the same call.
        TapeCartridgeExecutionOrderState executionOrder = getJobTapeActionState(request.getParentContext());
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            alerter.l7info("services.tape.jo.execution.order.waits.for.start", executionOrder.toStringJobObject(sourceObject));
            JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
            // Checked once before the loop, so an object whose turn has already come skips the
            // waiting mark and the sleep entirely.
            boolean wait = !executionOrder.isMyTurn(sourceObject.getId());
            if (isJobStopped(request)) {
                return RunJobObjectActionResponse.stopped();
            }
            while (wait) {
                // The waiting mark is set again on every pass, before the turn is rechecked.
                jobExecutionStepService.markWaiting(step, null, null, null, null);
                wait = !executionOrder.isMyTurn(sourceObject.getId());
                if (isJobStopped(request)) {
                    return RunJobObjectActionResponse.stopped();
                }
                if (wait) {
                    try {
                        int sleepTime = 1000;
                        // Number of one-second sleeps per pass. Integer division drops any
                        // remainder: a value of 5500 gives five sleeps, and a value under 1000
                        // gives none, so the turn is rechecked at once. Checking the stop flag
                        // before each sleep lets a stop be noticed within about a second rather
                        // than after the whole interval.
                        int countSleep = (CommonConstants.RETRY_JOB_RUN_TAPE_ORDER / sleepTime);
                        for (int count = 1; count <= countSleep; count++) {
                            if (isJobStopped(request)) {
                                return RunJobObjectActionResponse.stopped();
                            }
                            Thread.sleep(sleepTime);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait as a failure carrying the exception, without
                        // the not-retryable flag that the general catch below sets.
                        return RunJobObjectActionResponse.failed().setReason(e);
                    }
                }
            }
            // Set before the final stop check, so an object stopped right after its turn arrived
            // is still finished, not removed, in postRun.
            this.run = true;
            if (isJobStopped(request)) {
                return RunJobObjectActionResponse.stopped();
            }
            jobExecutionStepService.markNotWaiting(step);
            alerter.l7info("services.tape.jo.execution.order.starts", executionOrder.toStringJobObject(sourceObject));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any other error is logged and ends as a failure marked not retryable.
            alerter.l7info("services.tape.jo.execution.order.failed", executionOrder.toStringJobObject(sourceObject));
            alerter.error(t);
            return RunJobObjectActionResponse.failed().setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        // finish is used for an object that got its turn and remove for one that never did. Both
        // are keyed by source vid, whereas run asked isMyTurn by object id.
        if (this.run) {
            getJobTapeActionState(request.getParentContext()).finish(sourceObject.getSourceVid());
        } else {
            getJobTapeActionState(request.getParentContext()).remove(sourceObject.getSourceVid());
        }
        alerter.l7info("services.tape.jo.execution.order.finished", InventoryTypeService.toVid(sourceObject), sourceObject.getSourceVid(), sourceObject.getTargetVid());
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * A request without a context counts as not stopped.
     */
    private static boolean isJobStopped(RunJobObjectActionRequest request) {
        return request.getContext() != null && request.getContext().isStopped();
    }

}
