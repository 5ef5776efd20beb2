/*
 * Builds the ordered action lists a backup copy job runs for each source object, choosing a
 * repository-to-repository, repository-to-tape or tape-to-repository flow from job flags. At
 * startup it registers its container bean with the job runner for every job type that any
 * hypervisor integration reports as a supported backup copy type. Main actions run in list order,
 * and some of the same action objects also go into the post-run list, so those objects serve both
 * phases. For tape-related jobs it also drops skipped objects from the tape execution order and
 * asks the runner to retry on waiting responses.
 */
package com.company.product.services.job.run.processing.strategy;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BackupCopyJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        // Integrations are keyed by hypervisor type; each is asked which backup copy job types it
        // supports.
        final IntegrationHolder<JobObjectRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobObjectRunStrategyIntegration.class);

        // The bean is fetched from the factory by name rather than using this, so the runner holds
        // the container-managed reference; beanFactory and beanName come from the base class.
        JobObjectRunStrategy thisBean = (JobObjectRunStrategy) beanFactory.getBean(beanName);
        for (final Enum<?> hvType : integrations.getIntegrationKeys()) {
            final GetSupportedBackupCopyTypesResponse response = integrations.get(hvType).getSupportedBackupCopyTypes();
            if (response.getTypes().isEmpty())	continue;

            for (final Job.TYPE type : response.getTypes()) {
                // The cast requires every integration key to be a CommonConstants.HvType; a job
                // type reported by several integrations is registered once per hypervisor.
                jobRunnerService.register(type, (CommonConstants.HvType)hvType, thisBean);
            }
        }
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(final JobObjectRunStrategy.ACTION_TYPE actionType, final SourceObject sourceObject, final JobRunContext context) {
        // Only RUN actions are built; any other action type throws FeatureNotSupportedException.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        // The tape-copy flag is tested first, so a job with both flags set gets the
        // repository-to-tape flow.
        if (context.getJob().isBackupCopyToTape()) return getBackupCopyRepositoryToTapeActions();
        if (context.getJob().isRecoveryTapeBackupToRepository()) return getRecoveryTapeBackupToRepositoryActions();
        return getBackupCopyRepositoryToRepositoryActions(sourceObject, context);
    }

    /**
     * Main order: initial step, preconditions before lock, locking, preconditions after lock,
     * transporter selection, optional bandwidth allocation, backup mode selection, data copy, then
     * optional VM verification actions.
     */
    private GetJobObjectActionsResponse getBackupCopyRepositoryToRepositoryActions(
            final SourceObject sourceObject, final JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        // Created once so the same instance appears in both the main and the post-run list.
        final JobObjectAction selectAndLockTransporters = create(type, "BackupCopyJobSelectAndLockTransporters");
        final JobObjectAction backupCopyDataCopy = create(type, "BackupCopyDataCopy");

        final List<SupportsMainJoRun> runActions = CollectionUtils.<SupportsMainJoRun>arlm(
                (SupportsMainJoRun) create(type, "FederatedBackupCopyInitial"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "BackupCopyLockResources"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters
                );

        // The source's backup object supplies the hypervisor type used to pick the integration
        // that decides bandwidth support and verification actions.
        final BackupObject bo = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        final JobObjectRunStrategyIntegration integration = integrationLocatorService.getIntegrations(JobObjectRunStrategyIntegration.class).get(bo.getHvType());

        // Bandwidth allocation is added only when the integration supports it for this source,
        // after transporters are selected and before the backup mode is chosen.
        if (integration.isAllocateBandwidthSupported(sourceObject)) {
            runActions.addAll(CollectionUtils.<SupportsMainJoRun>arl(
                    (SupportsMainJoRun) create(type, "AllocateBandwidth")
                    ));
        }

        runActions.addAll(CollectionUtils.<SupportsMainJoRun>arl(
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupCopyDataCopy));

        final JobOptions jobOptions = context.getJob().getJobOptions();
        // Verification needs a type other than NONE and a licensing check for flash VM boot
        // verification; either one failing leaves it out.
        final boolean runVmVerification = (JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType())
                && licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        if (runVmVerification) {
            // Verification actions go after the data copy, so they see the copied backup.
            runActions.addAll(integration.getBackupVmVerificationActions());
        }

        // Post-run list holds transporter selection, then data copy; the activity defaults to
        // BACKUP_COPY.
        return new GetJobObjectActionsResponse(
                runActions, CollectionUtils.<SupportsPostJoRun>arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) backupCopyDataCopy)).setDefaultActivity(type);
    }


    /**
     * Tape target: no transporter selection or bandwidth allocation; the execution-order action
     * runs after locking, and the post-run list takes data copy before the execution order, the
     * reverse of the main list.
     */
    private GetJobObjectActionsResponse getBackupCopyRepositoryToTapeActions() {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        final JobObjectAction backupCopyDataCopy = create(type, "BackupCopyToTapeDataCopy");
        final JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");

        final List<SupportsMainJoRun> runActions = CollectionUtils.<SupportsMainJoRun>arlm(
                (SupportsMainJoRun) create(type, "FederatedBackupCopyInitial"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "BackupCopyToTapeLockResources"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupCopyDataCopy
                );
        return new GetJobObjectActionsResponse(runActions, CollectionUtils.<SupportsPostJoRun>arl((SupportsPostJoRun) backupCopyDataCopy, (SupportsPostJoRun) runJobObjectExecutionOrder));
    }

    /**
     * Tape-to-repository recovery logs under its own activity and always includes bandwidth
     * allocation, unlike the repository-to-repository flow where it depends on the integration.
     */
    private GetJobObjectActionsResponse getRecoveryTapeBackupToRepositoryActions() {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        final JobObjectAction recoveryBackupFromTapeDataCopy = create(type, "RecoveryBackupFromTapeDataCopy");
        final JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");

        final List<SupportsMainJoRun> runActions = CollectionUtils.<SupportsMainJoRun>arlm(
                (SupportsMainJoRun) create(type, "FederatedBackupCopyInitial"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupFromTapeLockResources"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) recoveryBackupFromTapeDataCopy
                );
        return new GetJobObjectActionsResponse(runActions, CollectionUtils.<SupportsPostJoRun>arl((SupportsPostJoRun) recoveryBackupFromTapeDataCopy, (SupportsPostJoRun) runJobObjectExecutionOrder));
    }

    @Override
    public void onProcessingSkipped(
            final JobRunContext jobRunContext, final String jobObjectVid, final SourceObjectInfo srcInfo, final JobExecutionStep.STATE newStepState) {
        // Non-tape jobs need no bookkeeping for a skipped object.
        if (jobRunContext.getJob().isTapeBackupRelated()) {
            // The job object is loaded only for the log message below.
            final JobObject jobObject = InventoryUtils.get(gr, jobObjectVid);
            final TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            // Removing the skipped source's vid keeps the tape execution order from expecting it;
            // the state must already be in the run context.
            tapeCartridgeState.remove(srcInfo.getVid());
            alerter.l7info("services.tape.jo.execution.order.skip",
                    tapeCartridgeState.toStringJobObject(jobObject),
                    tapeCartridgeState.toStringJobObjects());
        }
    }

    @Override
    public Boolean shouldRetryOnWaitingResponse(final JobObjectRunContext jobObjectRunContext) {
        // The runner retries on a waiting response only for tape-related jobs.
        return jobObjectRunContext.getJob().isTapeBackupRelated();
    }
}
