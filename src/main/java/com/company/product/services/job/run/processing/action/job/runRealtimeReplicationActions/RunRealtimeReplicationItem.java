/*
 * Mutable bundle of everything one real-time replication runner needs for a job object. Lombok
 * generates its getters and setters, and with chain accessors each setter returns the item so
 * calls can be chained while it is built.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.RunnerThreadManager;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a RealtimeReplicationRunner works on for one job object: its step, its run context and
 * request, the job action request it belongs to, the thread manager that waits for the runner, and
 * the state the runner has reached. The state is written by the runner's thread and read by
 * others, so it is volatile.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunRealtimeReplicationItem {

    /**
     * The phases of a job object's real-time replication: the replica is checked, made by the
     * initial copy, brought up to date by the sync copy, and then replicated in real time until
     * the data capture is stopped; FINISH ends the runner, FAILED ends the object as failed.
     */
    public enum STATE {
        CHECK_REPLICA,
        INITIAL_PHASE,
        SYNC_PHASE,
        REAL_TIME_REPLICATION,
        STOP_DATA_CAPTURE,
        FAILED,
        FINISH
    }

    private ExecutionStepMetadata executionStepMetadata;
    private JobObjectRunContext jobObjectRunContext;
    private RunnerThreadManager runnerThreadManager;
    private RunJobActionRequest runJobActionRequest;
    private RunJobObjectActionRequest runJobObjectActionRequest;
    /**
     * A volatile write makes a new state visible to other threads at once; the other fields are
     * plain and have no such guarantee.
     */
    private volatile STATE state;
}
