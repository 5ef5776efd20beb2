/*
 * Carries the action lists that a job's strategies produce. The untyped lists are turned into
 * typed copies once, at construction, so callers read them in run order without casting.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflow of a job: its main run actions and its post run actions, each list in run order.
 * The lists are the response's own and may be changed.
 */
public class GetJobActionsResponse {

    private final List<SupportsMainRun> mainRunActions;
    private final List<SupportsPostRun> postRunActions;

    /**
     * Takes the actions as the strategies create them: each main run action must be a
     * SupportsMainRun and each post run action a SupportsPostRun, or a ClassCastException names
     * the one that isn't.
     */
    public GetJobActionsResponse(List<?> mainRunActions, List<?> postRunActions) {
        // Each list is copied, so later changes to the caller's lists don't reach this response,
        // and changes made through the getters don't reach the caller's lists.
        this.mainRunActions = asActions(mainRunActions, SupportsMainRun.class);
        this.postRunActions = asActions(postRunActions, SupportsPostRun.class);
    }

    /**
     * Casts each element in order into a new list sized to the input. A null list throws
     * NullPointerException, while null elements pass the cast and keep their place.
     */
    private static <T> List<T> asActions(List<?> actions, Class<T> type) {
        List<T> result = new ArrayList<>(actions.size());
        for (Object action : actions) {
            result.add(type.cast(action));
        }
        return result;
    }

    public List<SupportsMainRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostRun> getPostRunActions() {
        return postRunActions;
    }
}
