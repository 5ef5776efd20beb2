/*
 * Provides the job-level main-run and post-run action lists for RECOVERY_BACKUPS_FROM_TAPE jobs,
 * registered at startup with HvType NONE. The lists match the tape-recovery layout built in
 * BackupCopyJobRunStrategy, except that no integration-defined post-run actions are added, so the
 * response holds only these fixed actions.
 */
package com.company.product.services.job.run.processing.strategy;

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

import static com.company.product.utils.CollectionUtils.arl;
import static com.company.product.utils.CollectionUtils.arlm;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class RecoveryBackupFromTapeJobRunStrategy extends AbstractJobRunStrategy {
    @SuppressWarnings("unused")
    @PostConstruct
    private void init() {
        // Registered as a JobRunStrategy for the same job type and HvType that
        // RecoveryBackupFromTapeJobObjectRunStrategy registers as a JobObjectRunStrategy. The bean
        // is fetched by its own name from the bean factory.
        jobRunnerService.register(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, CommonConstants.HvType.NONE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        // These five actions appear in both phases as the same instance, so each must implement
        // both SupportsMainRun and SupportsPostRun.
        final JobAction lockJob = create(type, "LockJob");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Same single change type, SAVEPOINT_RETENTION, as the backup copy layouts.
        applyJobEditChanges.configure(arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        GetJobActionsResponse response = new GetJobActionsResponse(
                arl((SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                arlm((SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );

        return response;
    }
}
