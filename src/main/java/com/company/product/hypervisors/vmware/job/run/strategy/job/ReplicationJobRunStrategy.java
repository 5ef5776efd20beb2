/*
 * Supplies the ordered actions for a VMware REPLICATION job run as a main-run list and a post-run
 * list, and registers the strategy with jobRunnerService once Spring has set up the bean. Several
 * actions appear in both lists as the same object, so whatever one of them holds after the main
 * run is still there when its post-run step runs. The runner executes the lists; this class only
 * fixes which actions they contain and in what order.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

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
 * Job-level strategy for VMware REPLICATION jobs; the objects run through
 * VmwareReplicationJobObjectRunStrategy. The replicas are made in vCenter VM folders, which are
 * refreshed before the objects run.
 */
@Component("VmwareReplicationJobRunStrategy")
public class ReplicationJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean fetched from beanFactory by its own name instead of this, so the
        // runner gets the object the container hands out for this strategy, keyed by job type
        // REPLICATION and hypervisor VMWARE.
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Creates new action instances on every call, so separate runs never share action objects;
     * only the two lists of one response share them.
     */
    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {
        // Every action in both lists, shared or not, is created under the REPLICATION activity.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;
        // Actions used in both phases are created once, so both lists share the same instances.
        final JobAction lockJob = create(type, "LockJob");
        final JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Used only in the post run, where it comes first; lockJob comes late in that list, after
        // the report and before the slot actions, so the job stays locked through most of the
        // cleanup.
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Limits the edit changes applied after the run to the diff tracking and savepoint
        // retention change types.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // DeclareJobState runs before LockJob in replication.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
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
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")
                )
        );
    }
}
