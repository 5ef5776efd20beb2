/*
 * Holds the weight of each main-run and post-run action of a workflow together with their sum, and
 * turns one action's weight into its share of the 10000-unit progress range. Both maps are stored
 * as passed, and each span is computed on request from them.
 */
package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Map;

/**
 * The weights of the job actions of one workflow. Each action gets a progress span in hundredths
 * of a percent, proportional to its weight: with weights 1 and 3 the spans are 2500 and 7500. An
 * action that was not weighed gets no span.
 */
public class GetTotalWorkflowWeightResponse {

    /**
     * The whole workflow spans 100%, kept in hundredths of a percent.
     */
    private static final int FULL_PROGRESS = 10000;

    /**
     * The divisor for every span. When it is zero or negative, every action's span is 0.
     */
    private final int totalWeight;
    private final Map<SupportsMainRun, Integer> mainRunActionWeight;
    private final Map<SupportsPostRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight,
                                          Map<SupportsMainRun, Integer> mainRunActionWeight,
                                          Map<SupportsPostRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getTotalWeight() {
        return totalWeight;
    }

    /**
     * Gives 0 for an action that is missing from the main-run map.
     */
    public int getProgressSpanMainRun(SupportsMainRun action) {
        return toSpan(mainRunActionWeight.get(action));
    }

    public int getProgressSpanPostRun(SupportsPostRun action) {
        return toSpan(postRunActionWeight.get(action));
    }

    /**
     * Multiplies in long so that weight times 10000 cannot overflow int, then truncates. Weights 1
     * and 2 with a total of 3 give 3333 and 6666, so the spans can add up to less than 10000.
     */
    private int toSpan(Integer weight) {
        if (weight == null || totalWeight <= 0) {
            return 0;
        }
        return (int) ((long) weight * FULL_PROGRESS / totalWeight);
    }
}
