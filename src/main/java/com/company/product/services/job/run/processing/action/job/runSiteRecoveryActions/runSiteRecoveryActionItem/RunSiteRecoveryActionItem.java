/*
 * Drives one item through its steps and keeps the only record of which steps need cleanup. invoke
 * wraps each main step so that it never throws and logs the step's name, result, time and reason.
 * After the main loop, the outcome is written to the item's context before the cleanups and post
 * steps run, so they can act on whether the main run failed or stopped. Cleanup and post step
 * results never change the returned response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs the steps of one item of a site recovery action: the main run steps in order until one
 * fails or stops, then the cleanup of every main step that was reached (in reverse order), then the
 * post run steps. Skipped steps let the main run go on.
 */
@Component
public class RunSiteRecoveryActionItem {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Failed or stopped when a main step was; skipped when every main step skipped; succeeded
     * otherwise.
     */
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Null means no step has ended the run yet; the value is filled in after the loop.
        RunSiteRecoveryActionItemResponse result = null;
        boolean anySucceeded = false;
        List<SupportsCleanupSiteRecoveryActionItemRun> reached = new ArrayList<>();

        for (SupportsMainSiteRecoveryActionItemRun action : request.getMainRunActions()) {
            // The stop check comes before each step, so a stop before the first step returns
            // stopped with nothing to clean up.
            if (request.getJobRunContext().isStoppedOrScheduleEndTimeNotInLimits()) {
                result = RunSiteRecoveryActionItemResponse.stopped();
                break;
            }
            // A step is listed for cleanup before it runs, so a step that fails or throws still
            // gets its cleanup.
            if (action instanceof SupportsCleanupSiteRecoveryActionItemRun) {
                reached.add((SupportsCleanupSiteRecoveryActionItemRun) action);
            }
            RunSiteRecoveryActionItemResponse response = invoke(action, request);
            if (response.isSucceeded()) {
                anySucceeded = true;
            } else if (!response.isSkipped()) {
                result = response;
                break;
            }
        }
        if (result == null) {
            // An empty list of main steps counts as succeeded, not skipped.
            result = anySucceeded || request.getMainRunActions().isEmpty()
                    ? RunSiteRecoveryActionItemResponse.succeeded()
                    : RunSiteRecoveryActionItemResponse.skipped();
        }
        request.getActionItemContext().setRunActionFailed(result.isFailed() || result.isStopped());

        for (int i = reached.size() - 1; i >= 0; i--) {
            SupportsCleanupSiteRecoveryActionItemRun cleanup = reached.get(i);
            String name = CommonUtils.resolveClass(cleanup).getSimpleName();
            // Each cleanup has its own try, so one that throws does not stop the others; a null
            // response is accepted.
            try {
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup", name);
                RunSiteRecoveryActionItemResponse response = cleanup.runCleanupAfterMainRun(request);
                if (response != null && response.isFailed()) {
                    alerter.l7warn("services.jobrunner.job.action.site.recovery.action.item.cleanup.failed", name, response.getReason());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        // Post steps run whatever the result, each guarded on its own.
        for (SupportsPostSiteRecoveryActionItemRun action : request.getPostRunActions()) {
            try {
                action.postRun(request);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return result;
    }

    private RunSiteRecoveryActionItemResponse invoke(SupportsMainSiteRecoveryActionItemRun action, RunSiteRecoveryActionItemRequest request) {
        String name = CommonUtils.resolveClass(action).getSimpleName();
        DateTime start = DatetimeUtils.getCurrentDatetime();
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.run", name);
        RunSiteRecoveryActionItemResponse response;
        try {
            response = action.run(request);
            // A step that returns null is treated as failed.
            if (response == null) {
                response = RunSiteRecoveryActionItemResponse.failed();
            }
        } catch (Throwable t) {
            alerter.error(t);
            response = RunSiteRecoveryActionItemResponse.failed(t);
        }
        // Time is counted in whole seconds and truncated, so a step that takes under a second logs
        // 0.
        int secondsSpent = Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds();
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.run.done", name, response.getResult(), secondsSpent,
                response.getReason() == null ? "" : response.getReason());
        return response;
    }
}
