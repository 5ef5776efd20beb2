/*
 * Builds the fixed main-run and post-run action lists for Hyper-V backup jobs and registers itself
 * with jobRunnerService after construction. getJobActions creates each action through the
 * inherited create with the BACKUP activity, configures two of them, and casts each to
 * SupportsMainRun or SupportsPostRun; an action lacking the interface for its phase fails with a
 * ClassCastException when the lists are built. Actions listed in both phases are created once, so
 * any state they hold carries from the main run into the post run.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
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
 * Action lists for Hyper-V backup jobs, registered at startup for BACKUP on HYPERV.
 */
@Component("HypervBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs after dependency injection, so the inherited jobRunnerService, beanFactory and beanName
     * are already set.
     */
    @PostConstruct
    private void init() {
        // Registers the container's instance of this bean, looked up by its own bean name, rather
        // than this.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV,
                (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The context is not read, so every Hyper-V backup gets the same action sequence whatever its
     * options.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action in both lists is created for the BACKUP activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // lockJob, manageJobTransporterLoad, refreshStorageInfo, declareJobState and
        // runLocalExecutable are created once and reused in both lists. Main and post run
        // therefore share the same objects.
        JobAction lockJob = create(type, "LockJob");
        // Listed third in the main run and second in the post run.
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Appears only in the post run, where it comes first.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only diff-tracking and savepoint-retention changes are applied after the run.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));
        // The cast relies on create returning a RefreshJobVirtualInfrastructure for this name. The
        // skip flag turns off VM refresh for backup.
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);

        // Actions are handed over in list order. The main run starts with lockJob and ends with
        // RunExecutionSteps. In the post run, lockJob comes after the report and ICT steps.
        return new GetJobActionsResponse(
                CollectionUtils.arl((SupportsMainRun) lockJob, (SupportsMainRun) create(type, "CreateExecutionSteps"), (SupportsMainRun) manageJobTransporterLoad, (SupportsMainRun) declareJobState, (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo, (SupportsMainRun) refreshJobVirtualInfrastructure, (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"), (SupportsMainRun) create(type, "RunExecutionSteps")),
                CollectionUtils.arl((SupportsPostRun) applyJobEditChanges, (SupportsPostRun) manageJobTransporterLoad, (SupportsPostRun) runLocalExecutable, (SupportsPostRun) refreshStorageInfo, (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"), (SupportsPostRun) create(type, "RunIctAfterJobRun"), (SupportsPostRun) lockJob, (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")));
    }
}
