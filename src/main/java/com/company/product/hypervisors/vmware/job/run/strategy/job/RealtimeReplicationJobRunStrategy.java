/*
 * Supplies the job-level action lists for real-time replication jobs on VMware. After injection,
 * init registers the bean under the real-time replication job type and the VMware hypervisor type.
 * getJobActions returns a main-run list and a post-run list built from named steps. The LockJob
 * and DeclareJobState instances appear in both lists, so the same objects take part in the main
 * run and the post run.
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

@Component("VmwareRealtimeReplicationJobRunStrategy")
public class RealtimeReplicationJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection, so jobRunnerService, beanFactory and beanName from the parent
     * class must already be set. What gets registered is whatever the factory returns for
     * beanName, cast to JobRunStrategy, rather than this.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REAL_TIME_REPLICATION, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
        // lockJob and declareJobState are held in locals so the same instances can go into both
        // lists. Each must implement both SupportsMainRun and SupportsPostRun, or one of the casts
        // below throws ClassCastException.
        final JobAction lockJob = create(type, "LockJob");
        final JobAction declareJobState = create(type, "DeclareJobState");
        // The first list holds main-run steps and the second holds post-run steps, each in the
        // order written. In the post list, job state is declared before the report is sent, and
        // lockJob comes after RunIctAfterJobRun and before ApplySaveSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "WaitForTransporterJournalServiceDeployment"),
                        (SupportsMainRun) create(type, "RunRealtimeReplicationActions")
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
