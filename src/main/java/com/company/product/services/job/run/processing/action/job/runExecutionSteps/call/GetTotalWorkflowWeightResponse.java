/*
 * Holds the weight of each job object action for each kind of run and turns a weight into a
 * progress span relative to totalWeight. The three lookup methods share toSpan, so an action
 * missing from its map gets a span of 0.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps.call;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import java.util.Map;

/**
 * The weights of the actions of one job object workflow: main run, cleanup run and post run. Each
 * action gets a progress span in hundredths of a percent, proportional to its weight, so that the
 * spans of all weighed actions add up to at most 10000.
 */
public class GetTotalWorkflowWeightResponse {

    private static final int FULL_PROGRESS = 10000;

    private final int totalWeight;
    private final Map<SupportsMainJoRun, Integer> mainRunActionWeight;
    private final Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight;
    private final Map<SupportsPostJoRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight,
                                          Map<SupportsMainJoRun, Integer> mainRunActionWeight,
                                          Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight,
                                          Map<SupportsPostJoRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.cleanupRunActionWeight = cleanupRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getTotalWeight() {
        return totalWeight;
    }

    public int getProgressSpanMainRun(SupportsMainJoRun action) {
        return toSpan(mainRunActionWeight.get(action));
    }

    public int getProgressSpanCleanupRun(SupportsCleanupJoRun action) {
        return toSpan(cleanupRunActionWeight.get(action));
    }

    public int getProgressSpanPostRun(SupportsPostJoRun action) {
        return toSpan(postRunActionWeight.get(action));
    }

    /**
     * Returns 0 when the action has no weight or the total is not positive, which also rules out
     * dividing by zero.
     */
    private int toSpan(Integer weight) {
        if (weight == null || totalWeight <= 0) {
            return 0;
        }
        // Multiplies in long so that weight times 10000 cannot overflow int, then truncates. For
        // example, weights 1, 1 and 1 with a total of 3 each give 10000 / 3 = 3333, so the spans
        // add up to 9999; truncation is why the sum stays at or below 10000.
        return (int) ((long) weight * FULL_PROGRESS / totalWeight);
    }
}
