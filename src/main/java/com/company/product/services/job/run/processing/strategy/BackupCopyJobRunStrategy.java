/*
 * Chooses and assembles the ordered main-run and post-run action lists for backup copy jobs. At
 * startup, init asks every JobRunStrategyIntegration which job types it supports, and registers
 * this bean with the job runner service for each type and integration key. At run time,
 * getJobActions reads the job's flags to pick one of three layouts: repository to tape, tape
 * recovery to repository, or repository to repository. Each layout builds its actions through the
 * inherited create method and reuses some action instances in both phases. It then prepends
 * post-run actions named by the integrations.
 */
package com.company.product.services.job.run.processing.strategy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;

import static com.company.product.utils.CollectionUtils.arl;
import static com.company.product.utils.CollectionUtils.arlm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupCopyJobRunStrategy extends AbstractJobRunStrategy {
    /**
     * Source of the JobRunStrategyIntegration instances, queried both at startup and on every
     * getJobActions call.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @SuppressWarnings("unused")
    @PostConstruct
    private void init() {
        IntegrationHolder<JobRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobRunStrategyIntegration.class);
        // The bean is fetched from the bean factory by its own name rather than passing this, so
        // the registered object is the one the container hands out.
        JobRunStrategy thisBean = (JobRunStrategy) beanFactory.getBean(beanName);

        // Each integration key is cast to CommonConstants.HvType below, so every key must be an
        // HvType value or startup fails with ClassCastException. Example: a key reporting types A
        // and B yields two registrations, (A, key) and (B, key), while a key reporting none
        // registers nothing.
        for (Enum hvType : integrations.getIntegrationKeys()) {
            GetSupportedBackupCopyTypesResponse response = integrations.get(hvType).getSupportedBackupCopyTypes();
            if (response.getTypes().isEmpty()) continue;
            for (Job.TYPE type : response.getTypes()) {
                jobRunnerService.register(type, (CommonConstants.HvType) hvType, thisBean);
            }
        }
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Integrations are looked up per call, so the extra post-run actions reflect whatever they
        // report at call time.
        IntegrationHolder<JobRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobRunStrategyIntegration.class);
        // The tape flag is tested first, so a job reporting both flags is treated as a copy to
        // tape; the repository-to-repository layout applies only when neither flag is set.
        if (context.getJob().isBackupCopyToTape()) {
            return getBackupCopyRepositoryToTapeJobActions(integrations.getIntegrations());
        } else if (context.getJob().isRecoveryTapeBackupToRepository()) {
            return getRecoveryTapeBackupToRepositoryJobActions(integrations.getIntegrations());
        } else {
            return getBackupCopyRepositoryToRepositoryJobActions(integrations.getIntegrations());
        }
    }

    /**
     * Repository-to-repository layout under the BACKUP_COPY activity. Unlike the tape layouts, it
     * manages transporter load in both phases and refreshes inaccessible transporters before
     * running steps. Its post-run phase also includes RunIctAfterJobRun and ApplyMergeJobSlot.
     */
    private GetJobActionsResponse getBackupCopyRepositoryToRepositoryJobActions(Collection<JobRunStrategyIntegration> integrations) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        // Actions held in locals are added to both lists as the same instance, which is why each
        // is cast to SupportsMainRun in one list and SupportsPostRun in the other; these casts
        // fail if create returns an action lacking either interface.
        final JobAction lockJob = create(type, "LockJob");
        final JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Configures the post-run edit step with the single change type SAVEPOINT_RETENTION; all
        // three layouts configure it the same way.
        applyJobEditChanges.configure(arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        List<SupportsPostRun> additionalPostRunActionList = collectAdditionalPostRunActions(integrations, type);

        GetJobActionsResponse response = new GetJobActionsResponse(
                arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                arlm((SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot"))
        );

        // Inserting at index 0 puts integration actions ahead of ApplyJobEditChanges and the other
        // fixed post-run actions, keeping their collection order; with no integration names the
        // list is unchanged. The post-run list must accept insertion for this call to succeed.
        response.getPostRunActions().addAll(0, additionalPostRunActionList);
        return response;
    }

    /**
     * Repository-to-tape layout, also under BACKUP_COPY. Before running steps it adds tape
     * cartridge ordering, a tape device refresh and a full-backup check. In post-run it ejects
     * cartridges and unlocks tape resources right after the edit step. It has no transporter-load,
     * RunIctAfterJobRun or merge-slot actions.
     */
    private GetJobActionsResponse getBackupCopyRepositoryToTapeJobActions(Collection<JobRunStrategyIntegration> integrations) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        final JobAction lockJob = create(type, "LockJob");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        applyJobEditChanges.configure(arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        List<SupportsPostRun> additionalPostRunActionList = collectAdditionalPostRunActions(integrations, type);

        GetJobActionsResponse response = new GetJobActionsResponse(
                arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshTapeDevice"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "CheckAllFullBackup"),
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

        response.getPostRunActions().addAll(0, additionalPostRunActionList);
        return response;
    }

    /**
     * Tape-to-repository recovery layout, under RECOVER_BACKUP_FROM_TAPE_TO_REPO. It matches the
     * repository-to-tape layout except that RefreshTapeDevice and CheckAllFullBackup are absent
     * from the main run. Integration post-run actions are created under this activity too.
     */
    private GetJobActionsResponse getRecoveryTapeBackupToRepositoryJobActions(Collection<JobRunStrategyIntegration> integrations) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        final JobAction lockJob = create(type, "LockJob");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        applyJobEditChanges.configure(arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        List<SupportsPostRun> additionalPostRunActionList = collectAdditionalPostRunActions(integrations, type);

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

        response.getPostRunActions().addAll(0, additionalPostRunActionList);
        return response;
    }

    /**
     * Builds the integration-defined post-run actions in integration iteration order, then in name
     * order within each integration. Example: integrations reporting [A] and [B, C] give [A, B,
     * C]. Every name must resolve to an action implementing SupportsPostRun, or the cast throws
     * ClassCastException; duplicate names yield separate list entries.
     */
    private List<SupportsPostRun> collectAdditionalPostRunActions(Collection<JobRunStrategyIntegration> integrations, EventConstants.ACTIVITY type) {
        List<SupportsPostRun> additionalPostRunActionList = new ArrayList<>();
        for (JobRunStrategyIntegration integration : integrations) {
            List<String> postRunActionNames = integration.getPostRunActionNames();
            for (String beanName : postRunActionNames) {
                additionalPostRunActionList.add((SupportsPostRun) create(type, beanName));
            }
        }
        return additionalPostRunActionList;
    }
}
