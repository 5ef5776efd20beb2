/*
 * Gives tape job object actions the execution step service and read access to the run's tape
 * execution order, which is kept as action state on the job run context.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the job object actions of jobs that read from or write to tape.
 */
public abstract class AbstractJobObjectTapeAction extends AbstractJobObjectAction {

    /**
     * Injected by Spring and protected so that subclasses can use it directly.
     */
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    /**
     * The tape execution order of the run; null before CreateTapeCartridgeExecutionOrder ran.
     */
    protected TapeCartridgeExecutionOrderState getJobTapeActionState(JobRunContext context) {
        // Looked up by its class in the run context's action state.
        return context.getActionState(TapeCartridgeExecutionOrderState.class);
    }
}
