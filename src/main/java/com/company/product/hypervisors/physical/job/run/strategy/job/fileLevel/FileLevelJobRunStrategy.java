/*
 * Defines how a file-level job for physical machines runs. Startup registers the strategy under
 * FILE_LEVEL and PHYSICAL. getJobActions returns a main-run list of nine actions and a post-run
 * list of ten, all created for the FILE_LEVEL activity. The lists match the physical backup
 * strategy's, except that RefreshInaccessibleTransporter is not in the main run.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job.fileLevel;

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

@Component("FileLevelJobRunStrategy")
public class FileLevelJobRunStrategy extends AbstractJobRunStrategy {


    /**
     * Runs once after injection; the runner receives the container's bean for beanName, not this,
     * keyed by FILE_LEVEL and PHYSICAL.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.FILE_LEVEL, CommonConstants.HvType.PHYSICAL, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FILE_LEVEL;

        // lockJob, manageJobTransporterLoad, refreshStorageInfo, declareJobState and
        // runLocalExecutable are single instances shared by both phases, so any state one keeps
        // from the main run is still present in the post run.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // applyJobEditChanges runs only in the post run and is configured for DIFF_TRACKING and
        // SAVEPOINT_RETENTION changes before it is listed.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                                                          JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // RunExecutionSteps is last, after CreatePluginJobServiceInstance. In the post run,
        // lockJob follows SendJobReport and RunIctAfterJobRun, and ApplySaveSlot then
        // ApplyMergeJobSlot close the list. A failed cast throws ClassCastException while the
        // lists are built.
        return new GetJobActionsResponse(
                CollectionUtils.arl((SupportsMainRun) lockJob,
                                    (SupportsMainRun) create(type, "CreateExecutionSteps"),
                                    (SupportsMainRun) manageJobTransporterLoad,
                                    (SupportsMainRun) declareJobState,
                                    (SupportsMainRun) runLocalExecutable,
                                    (SupportsMainRun) refreshStorageInfo,
                                    (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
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
