/*
 * Fixes how a tape recovery strategy gives its job actions: getJobActions ignores the run context
 * and hands back whatever the hypervisor-specific subclass returns.
 */
package com.company.product.services.job.run.processing.strategy.job.tape;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;

/**
 * Base for the strategies that recover VMs from tape backups; each hypervisor gives the actions.
 */
public abstract class AbstractRecoveryFromTapeJobRunStrategy extends AbstractJobRunStrategy {

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // The context is not passed on, so a subclass gives the same actions for every run.
        return getRecoveryFromTapeToVmJobActions();
    }

    public abstract GetJobActionsResponse getRecoveryFromTapeToVmJobActions();
}
