/*
 * Defines how a backup job for physical machines runs. At startup the strategy registers itself
 * with the job runner under BACKUP and PHYSICAL. getJobActions then builds two ordered action
 * lists, one for the main run and one for the post run. Five actions are created once and placed
 * in both lists, so the same instance serves both phases.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job;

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

@Component("PhysicalBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {


    /**
     * Registers the bean fetched from beanFactory by beanName rather than this, so the runner
     * holds the container's instance for this name.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PHYSICAL, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // Of these six, all but applyJobEditChanges appear in both lists; applyJobEditChanges is
        // kept in a variable only so it can be configured before use.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Limits the post-run edit step to the DIFF_TRACKING and SAVEPOINT_RETENTION change types.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                                                          JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // The main run starts with LockJob and CreateExecutionSteps and ends with
        // RunExecutionSteps. The post run starts with ApplyJobEditChanges, reaches lockJob only
        // after SendJobReport and RunIctAfterJobRun, and ends with the two slot actions. Each cast
        // throws ClassCastException if create returns an action lacking that phase's interface.
        return new GetJobActionsResponse(
                CollectionUtils.arl((SupportsMainRun) lockJob,
                                    (SupportsMainRun) create(type, "CreateExecutionSteps"),
                                    (SupportsMainRun) manageJobTransporterLoad,
                                    (SupportsMainRun) declareJobState,
                                    (SupportsMainRun) runLocalExecutable,
                                    (SupportsMainRun) refreshStorageInfo,
                                    (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                                    (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                                    (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                                    (SupportsMainRun) create(type, "RunExecutionSteps")),
                CollectionUtils.arl((SupportsPostRun) applyJobEditChanges,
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
