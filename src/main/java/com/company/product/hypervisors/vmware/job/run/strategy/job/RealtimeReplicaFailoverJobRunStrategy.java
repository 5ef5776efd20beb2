/*
 * Registers the VMware real-time replica failover strategy and returns fixed action lists. The
 * main run locks the job, declares its state, and creates and runs the execution steps through a
 * plugin job service instance. The post run declares the state again, reports, runs
 * RunIctAfterJobRun and ends with lockJob and ApplySaveSlot.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Job-level strategy for failing VMware real-time replicas over (REAL_TIME_REPLICA_FAILOVER); the
 * objects run through VmwareRealtimeReplicaFailoverJobObjectRunStrategy, which checks the journal
 * service and the reference point of each replica itself. The lists are those of the real-time
 * replication job, with the objects run by RunExecutionSteps.
 */
@Component("VmwareRealtimeReplicaFailoverJobRunStrategy")
public class RealtimeReplicaFailoverJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection and registers this bean for REAL_TIME_REPLICA_FAILOVER jobs on
     * VMware.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The context is not read, so every failover gets the same lists. Unlike the backup and
     * recovery strategies, there is no transporter load, storage refresh, local executable or job
     * edit step.
     */
    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
        // lockJob and declareJobState are each one instance placed in both lists.
        final JobAction lockJob = create(type, "LockJob");
        // declareJobState is the first post-run step, ahead of SendJobReport, while lockJob comes
        // after the report and only ApplySaveSlot follows it.
        final JobAction declareJobState = create(type, "DeclareJobState");
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );
    }
}
