/*
 * Builds the action lists for a Hyper-V replication job and registers itself for REPLICATION on
 * HYPERV at bean initialisation. getJobActions creates each action by name under the REPLICATION
 * activity and keeps six in locals, so the main and post lists point at the same objects. Before
 * the lists are built, ApplyJobEditChanges is narrowed to two change types and then placed first
 * in the post-run list. Both lists end up with ten actions each.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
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
 * Registered for REPLICATION jobs on HYPERV once the bean is initialised.
 */
@Component("HypervReplicationJobRunStrategy")
public class ReplicationJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection. The cast throws ClassCastException if the bean under beanName is
     * not a JobRunStrategy.
     */
    @PostConstruct
    private void init() {
        // Registers the instance the bean factory returns for beanName, not this.
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.HYPERV, (JobRunStrategy)beanFactory.getBean(beanName));
    }

    /**
     * The configure call below runs on every call, before the response is built, so the returned
     * post list always holds the narrowed edit-changes action.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action, shared or listed once, is created under the REPLICATION activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;

        // These are created once because the same instances appear in both lists.
        JobAction lockJob = create(type, "LockJob");
        // In the main run, transporter load is managed before the local executable, the reverse of
        // the recovery strategy. In the post run it comes right after the edit changes.
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        // Follows CreateExecutionSteps in the main run and the local executable in the post run.
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        // The very first main-run action and the fifth post-run action.
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Kept in a local, unlike in the recovery strategy, because it must be configured before
        // it goes into the list.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only this instance is limited to DIFF_TRACKING and SAVEPOINT_RETENTION changes, and it
        // appears only in the second list.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Unlike recovery, DeclareJobState runs before LockJob here. The second list also adds
        // RunIctAfterJobRun, and ApplyMergeJobSlot after ApplySaveSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")));
    }
}
