/*
 * Holds one job object's step id, source info and priority, which never change, and a run type
 * that may be changed after creation, for example from RUN to SKIP.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

/**
 * The execution step created for a job object in this run, with its source and how the runner
 * handles it. The priority is the object's position in the job's execution order.
 */
public class ExecutionStepMetadata {

    /**
     * RUN runs the object's workflow; SKIP and FAIL end its step at once in that state.
     */
    public enum RUN_TYPE {
        RUN,
        SKIP,
        FAIL
    }

    private final Long executionStepId;
    private final SourceObjectInfo srcInfo;
    /**
     * volatile because, unlike the other fields, it can change after creation; a new value is then
     * seen by other threads that read it.
     */
    private volatile RUN_TYPE runType;
    private final Integer priority;

    public ExecutionStepMetadata(Long executionStepId, SourceObjectInfo srcInfo, RUN_TYPE runType, Integer priority) {
        this.executionStepId = executionStepId;
        this.srcInfo = srcInfo;
        this.runType = runType;
        this.priority = priority;
    }

    public Long getExecutionStepId() {
        return executionStepId;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public ExecutionStepMetadata setRunType(RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // The source appears in SourceObjectInfo's "vid (name)" form.
        return "ExecutionStepMetadata{executionStepId=" + executionStepId + ", srcInfo=" + srcInfo
                + ", runType=" + runType + ", priority=" + priority + "}";
    }
}
