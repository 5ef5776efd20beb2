/*
 * Proxmox job-object action that only confirms the job is a replication or replica-failover job
 * and then reports success. It gives the data-transfer step as its finishing logical step. Any
 * failure, including the type assertion, is logged and returned as a failure that must not be
 * retried.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ProxmoxApplyOriginalInfoToTargetObject";

    @Autowired
    private JobService jobService;

    /**
     * These are the job types run accepts; any other type makes assertSupportedJob throw, and the
     * catch turns that into a non-retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            // Check job type
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);

            // OK
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Catching Throwable turns errors as well as exceptions into a failed response instead
            // of letting them leave run.
            alerter.error(t);
            // Cannot retry
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * The step is the same for every job type, so the argument is ignored.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }

}
