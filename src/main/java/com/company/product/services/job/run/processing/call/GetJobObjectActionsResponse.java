/*
 * Carries a job object's action lists plus two defaults that the run reads alongside them. The
 * lists are typed copies made once in the constructor; the defaults are set afterwards through
 * chained setters.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflow of a job object: its main run actions and its post run actions, each list in run
 * order. The default result is the object's result when no main run action decides it; the default
 * activity describes its events until an action sets one.
 */
public class GetJobObjectActionsResponse {

    private final List<SupportsMainJoRun> mainRunActions;
    private final List<SupportsPostJoRun> postRunActions;

    /**
     * Starts as OK; setDefaultActionResult may replace it, including with null.
     */
    private JobObjectRunStrategy.ACTION_RESULT defaultActionResult = JobObjectRunStrategy.ACTION_RESULT.OK;

    /**
     * Null until setDefaultActivity is called.
     */
    private EventConstants.ACTIVITY defaultActivity;

    /**
     * Takes the actions as the strategies create them: each main run action must be a
     * SupportsMainJoRun and each post run action a SupportsPostJoRun, or a ClassCastException names
     * the one that isn't.
     */
    public GetJobObjectActionsResponse(List<?> mainRunActions, List<?> postRunActions) {
        // Each list is copied in order, so the caller's later changes to its own lists don't show
        // here.
        this.mainRunActions = asActions(mainRunActions, SupportsMainJoRun.class);
        this.postRunActions = asActions(postRunActions, SupportsPostJoRun.class);
    }

    /**
     * A null list throws NullPointerException on size(). Null elements pass Class.cast unchanged,
     * and any other wrong type throws ClassCastException at its position.
     */
    private static <T> List<T> asActions(List<?> actions, Class<T> type) {
        List<T> result = new ArrayList<>(actions.size());
        for (Object action : actions) {
            result.add(type.cast(action));
        }
        return result;
    }

    public List<SupportsMainJoRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostJoRun> getPostRunActions() {
        return postRunActions;
    }

    public JobObjectRunStrategy.ACTION_RESULT getDefaultActionResult() {
        return defaultActionResult;
    }

    /**
     * Returns this, so it can follow the constructor: new GetJobObjectActionsResponse(main,
     * post).setDefaultActionResult(r).setDefaultActivity(a).
     */
    public GetJobObjectActionsResponse setDefaultActionResult(JobObjectRunStrategy.ACTION_RESULT defaultActionResult) {
        this.defaultActionResult = defaultActionResult;
        return this;
    }

    public EventConstants.ACTIVITY getDefaultActivity() {
        return defaultActivity;
    }

    public GetJobObjectActionsResponse setDefaultActivity(EventConstants.ACTIVITY defaultActivity) {
        this.defaultActivity = defaultActivity;
        return this;
    }
}
