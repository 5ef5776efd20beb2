/*
 * Keeps the latest progress reported by each planned execution step and averages it on demand.
 * Reports, updates and reads are synchronized, so step threads can report while a monitoring
 * thread updates; getProgress returns the value cached by the last update, not a fresh average.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress;

import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The progress of a job run from the progress of its execution steps, all in hundredths of a
 * percent: the average over the steps planned at the start. A step that reported nothing counts as
 * 0. For example, steps at 10000, 5000 and 0 give 5000.
 */
public class ProgressCalculator {

    private static final int FULL_PROGRESS = 10000;

    private final Map<Long, Integer> stepProgress = new HashMap<>();

    private int progress;

    public ProgressCalculator(Collection<ExecutionStepMetadata> steps) {
        for (ExecutionStepMetadata step : steps) {
            // Seeding each planned step with 0 fixes the divisor at the planned count and lets
            // reportJobObjectProgress reject unknown ids; duplicate ids count once.
            stepProgress.put(step.getExecutionStepId(), 0);
        }
    }

    /**
     * A step outside the planned ones is ignored.
     */
    public synchronized void reportJobObjectProgress(Long executionStepId, int progress) {
        if (stepProgress.containsKey(executionStepId)) {
            // Clamps to 0..10000, so a report of 12000 is stored as 10000 and one of -5 as 0.
            stepProgress.put(executionStepId, Math.max(0, Math.min(FULL_PROGRESS, progress)));
        }
    }

    /**
     * Computes the run's progress from the steps' latest reports; called by the monitoring loop
     * every given number of milliseconds.
     */
    public synchronized void update(int millisSinceLastUpdate) {
        if (stepProgress.isEmpty()) {
            progress = 0;
            return;
        }
        long sum = 0;
        for (Integer value : stepProgress.values()) {
            sum += value;
        }
        // Integer division truncates: reports of 10000, 5000 and 1 give 15001 / 3 = 5000.
        progress = (int) (sum / stepProgress.size());
    }

    /**
     * The progress computed by the last update.
     */
    public synchronized int getProgress() {
        return progress;
    }
}
