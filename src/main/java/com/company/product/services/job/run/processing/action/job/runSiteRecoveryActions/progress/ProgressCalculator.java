/*
 * Keeps the last progress of each planned action and averages them into the job's progress. Both
 * methods are synchronized, so reports and reads from different threads do not interleave.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The progress of a site recovery job from the progress of its planned actions, in hundredths of
 * a percent: the average over the planned actions. An action that reported nothing counts as 0.
 */
public class ProgressCalculator {

    private static final int FULL_PROGRESS = 10000;

    private final Map<Long, Integer> actionProgress = new LinkedHashMap<>();

    public ProgressCalculator(Collection<SiteRecoveryAction> plannedActions) {
        for (SiteRecoveryAction action : plannedActions) {
            // Planned actions with the same id share one entry and count once in the average.
            actionProgress.put(action.getId(), 0);
        }
    }

    /**
     * An action that was not planned is ignored.
     */
    public synchronized void reportActionProgress(Long actionId, int progress) {
        if (actionProgress.containsKey(actionId)) {
            // Values are clamped to 0..10000: -5 is stored as 0 and 12000 as 10000.
            actionProgress.put(actionId, Math.max(0, Math.min(FULL_PROGRESS, progress)));
        }
    }

    public synchronized int getProgress() {
        if (actionProgress.isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (Integer value : actionProgress.values()) {
            sum += value;
        }
        // Integer division truncates, so actions at 10000, 0 and 0 give 3333. The sum is a long so
        // that many full actions cannot overflow it.
        return (int) (sum / actionProgress.size());
    }
}
