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

    public GetJobActionsResponse(List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions) {
        this.mainRunActions = new ArrayList<>(mainRunActions);
        this.postRunActions = new ArrayList<>(postRunActions);
    }

    public List<SupportsMainRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostRun> getPostRunActions() {
        return postRunActions;
    }
}
