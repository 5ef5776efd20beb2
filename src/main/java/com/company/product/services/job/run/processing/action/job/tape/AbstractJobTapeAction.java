/*
 * Gives tape job actions the injected tape and cartridge services and one accessor for the run's
 * TapeCartridgeExecutionOrderState. That state is looked up in the JobRunContext by its class, so
 * every action of the run reads the same instance.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.TapeService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the job actions of jobs that read from or write to tape.
 */
public abstract class AbstractJobTapeAction extends AbstractJobAction {

    /**
     * Injected by Spring and shared with all subclasses.
     */
    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * The tape execution order of the run; null before CreateTapeCartridgeExecutionOrder ran.
     */
    protected TapeCartridgeExecutionOrderState getJobTapeActionState(JobRunContext context) {
        return context.getActionState(TapeCartridgeExecutionOrderState.class);
    }
}
