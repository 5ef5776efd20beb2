/*
 * Keeps the latest progress of each item in a map keyed by item id, with every item starting at 0.
 * After each item report it passes the integer mean on to the action's listener. Reports may come
 * from several threads, and the instance lock guards the map.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress;

import com.company.product.services.core.progress.ProgressListener;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The progress of one site recovery action from the progress of its items (action objects or
 * jobs), in hundredths of a percent: each item report passes the average over all items on to the
 * action's listener.
 */
public class ProgressCalculator {

    private static final int FULL_PROGRESS = 10000;

    /**
     * Duplicate ids given to the constructor collapse to one entry, so each counts only once in
     * the mean.
     */
    private final Map<Long, Integer> itemProgress = new LinkedHashMap<>();
    private final ProgressListener actionProgressListener;

    public ProgressCalculator(Collection<Long> itemIds, ProgressListener actionProgressListener) {
        for (Long id : itemIds) {
            itemProgress.put(id, 0);
        }
        this.actionProgressListener = actionProgressListener;
    }

    /**
     * An item outside the given ones is ignored.
     */
    public void reportItemProgress(Long itemId, int progress) {
        int actionProgress;
        synchronized (this) {
            if (!itemProgress.containsKey(itemId)) {
                return;
            }
            // Values are clamped to 0..FULL_PROGRESS. The listener is called after the lock is
            // released, using the value that was computed under the lock.
            itemProgress.put(itemId, Math.max(0, Math.min(FULL_PROGRESS, progress)));
            actionProgress = getProgress();
        }
        actionProgressListener.report(actionProgress);
    }

    public synchronized int getProgress() {
        if (itemProgress.isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (Integer value : itemProgress.values()) {
            sum += value;
        }
        // Integer division truncates. Example: items at 10000, 5000 and 0 give 15000 / 3 = 5000,
        // and items at 10000, 0 and 0 give 3333.
        return (int) (sum / itemProgress.size());
    }
}
