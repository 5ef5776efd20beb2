/*
 * Immutable record of one entry in a job object's log. All four fields are set once in the
 * constructor and are only read afterwards, so an entry can be passed between threads without
 * changing.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

/**
 * One line of a job object's work log: an action (or a retry wait), the part of the run it ran
 * in, its result and the seconds it took.
 */
public class JobObjectProcessingLogEntry {

    public enum TYPE {
        MAIN_RUN,
        CLEANUP_RUN,
        POST_RUN
    }

    private final String action;
    private final TYPE type;
    private final JobObjectRunStrategy.ACTION_RESULT result;
    /**
     * Whole seconds, stored exactly as the caller passes them.
     */
    private final int secondsSpent;

    public JobObjectProcessingLogEntry(String action, TYPE type, JobObjectRunStrategy.ACTION_RESULT result, int secondsSpent) {
        this.action = action;
        this.type = type;
        this.result = result;
        this.secondsSpent = secondsSpent;
    }

    public String getAction() {
        return action;
    }

    public TYPE getType() {
        return type;
    }

    public JobObjectRunStrategy.ACTION_RESULT getResult() {
        return result;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }
}
