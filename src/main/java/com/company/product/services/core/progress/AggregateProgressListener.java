/*
 * Holds the part listeners added so far and averages their current progress over the fixed part
 * count. Both methods lock the object, so adding and reading can happen on different threads.
 */
package com.company.product.services.core.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * The progress of work shared by a known number of parts, each with its own listener: the
 * average of the parts' progress, a part not yet added counting as 0.
 */
public class AggregateProgressListener {

    private final int partCount;
    private final List<ProgressListener> listeners = new ArrayList<>();

    public AggregateProgressListener(int partCount) {
        // Zero or negative counts become 1, so getCurrentProgress never divides by zero.
        this.partCount = Math.max(1, partCount);
    }

    public synchronized void addListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public synchronized int getCurrentProgress() {
        long sum = 0;
        for (ProgressListener listener : listeners) {
            sum += listener.getCurrentProgress();
        }
        // Example: 3 parts, two added, at 60 and 90, gives (60 + 90) / 3 = 50.
        return (int) (sum / partCount);
    }
}
