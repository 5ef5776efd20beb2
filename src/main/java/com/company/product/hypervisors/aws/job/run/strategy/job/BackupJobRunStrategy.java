/*
 * Supplies the job-level action lists for AWS BACKUP jobs and, once Spring has built the bean,
 * registers it with the job runner under BACKUP and AWS. getJobActions returns a main-run list and
 * a post-run list, and every action in them is made by the inherited create for the BACKUP
 * activity. Five actions sit in both lists as the same objects, so whatever one of them holds
 * after the main run is still there for the post run. ApplyJobEditChanges appears only in the post
 * list and is configured before it is placed there.
 */
package com.company.product.hypervisors.aws.job.run.strategy.job;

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
 * Job-level strategy for AWS EC2 BACKUP jobs; the objects run through
 * AwsBackupJobObjectRunStrategy.
 */
@Component("AwsBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the instance the container hands out under this bean's name, not this, and the
        // cast selects the job-strategy form of registration.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.AWS, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // Actions used in both phases are created once, so both lists share the same instances.
        JobAction lockJob = create(type, "LockJob");
        // These four and lockJob are each cast to SupportsMainRun in one list and to
        // SupportsPostRun in the other, so their classes must implement both, or getJobActions
        // throws ClassCastException.
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only diff-tracking and savepoint-retention changes are applied after the run.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Main order: LockJob runs first and the execution steps are created next, followed by
        // transporter load, job state, the local executable, and the storage and infrastructure
        // refreshes; RunExecutionSteps comes last. In the post run, ApplyJobEditChanges comes
        // first. LockJob is eighth of ten there, after SendJobReport and RunIctAfterJobRun and
        // before ApplySaveSlot and ApplyMergeJobSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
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
