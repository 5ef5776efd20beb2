/*
 * Sleeps for the action's configured time in slices of at most one second. Before each slice it
 * checks for a stop and reports the share of time elapsed on the action's listener. A stop or an
 * interrupt ends the wait as a stopped action; reaching the time ends it as succeeded.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Waits before the site recovery run goes on with the next action. The time comes from the
 * action's own options (a number of minutes or hours); a stop ends the wait at once.
 */
@Component
public class RunSiteRecoveryWaitAction extends AbstractRunSiteRecoveryAction {

    /**
     * The longest sleep between two checks for a stop.
     */
    private static final long CHECK_INTERVAL_MS = 1000;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        long waitMs = getWaitTimeMs(action.getOptions());
        ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);

        alerter.l7info("services.jobrunner.job.action.site.recovery.action.wait.starting", TimeUnit.MILLISECONDS.toSeconds(waitMs));
        long start = System.currentTimeMillis();
        // The stop check comes before the time check, so a stop seen on the last pass gives
        // stopped, not succeeded. With a zero wait the loop breaks on its first pass, so waitMs is
        // never 0 at the division below.
        while (true) {
            if (isStopped(request)) {
                return handleStoppedAction(request);
            }
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= waitMs) {
                break;
            }
            // Elapsed time over the total, scaled to PROGRESS_10000, computed in long arithmetic
            // before the int cast. Example: 150000 ms into a 600000 ms wait reports a quarter of
            // PROGRESS_10000.
            actionExecutionPl.report((int) (elapsed * CommonConstants.PROGRESS_10000 / waitMs));
            try {
                // Sleeping at most the remaining time keeps the wait from running past its end.
                Thread.sleep(Math.min(CHECK_INTERVAL_MS, waitMs - elapsed));
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller, and the interrupt is handled
                // like a stop.
                Thread.currentThread().interrupt();
                return handleStoppedAction(request);
            }
        }
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.wait.finished");
        return handleSucceededAction(request);
    }

    /**
     * No time set waits for nothing.
     */
    private static long getWaitTimeMs(JobOptions options) {
        if (options == null || options.getRecoveryTimeObjective() == null || options.getRecoveryTimeObjective() <= 0) {
            return 0;
        }
        // Any type other than HOUR, null included, is read as minutes. Example: 2 with HOUR gives
        // 7200000 ms; 2 with any other type gives 120000 ms.
        TimeUnit unit = JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE.HOUR.equals(options.getRecoveryTimeObjectiveType())
                ? TimeUnit.HOURS : TimeUnit.MINUTES;
        return unit.toMillis(options.getRecoveryTimeObjective());
    }
}
