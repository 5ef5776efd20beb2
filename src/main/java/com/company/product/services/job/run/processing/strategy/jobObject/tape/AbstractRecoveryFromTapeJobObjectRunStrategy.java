/*
 * Chooses the job-object actions for jobs that recover backups from tape, either into a repository
 * or onto a VM. Only the RUN action type is handled; the repository case is built here and the VM
 * case is left to subclasses. The tape data-copy action and the execution-order action each appear
 * in both the main-run and post-run lists as the same instances. Skipped objects are removed from
 * the job's tape cartridge execution order, and waiting responses are retried only for
 * tape-related jobs.
 */
package com.company.product.services.job.run.processing.strategy.jobObject.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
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
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractRecoveryFromTapeJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected GenericResolver gr;

    /**
     * Any other action type throws at once. The repository target is checked before the VM target,
     * and a job matching neither throws with its job type and target storage type in the message.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        if (context.getJob().isRecoveryTapeBackupToRepository()) {
            return getRecoveryFromTapeToRepoJobObjectActions();
        }
        if (context.getJob().isRecoveryTapeBackupToVm()) {
            return getRecoveryFromTapeToVmJobObjectActions();
        }
        throw new FeatureNotSupportedException(MessageFormat.format("unsupported job type: {0}, target storage type: {1}", context.getJob().getType(), context.getJob().getTargetStorageType()));
    }

    /**
     * Every action is created with the recover-to-repo activity. Resource locking sits between the
     * two precondition actions, and the data copy comes last in the main list.
     */
    public GetJobObjectActionsResponse getRecoveryFromTapeToRepoJobObjectActions() {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        JobObjectAction recoveryBackupFromTapeDataCopy = create(type, "RecoveryBackupFromTapeDataCopy");
        JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(type, "CheckTargetExisting"),
                (SupportsMainJoRun) create(type, "FederatedBackupCopyInitial"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupFromTapeLockResources"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) recoveryBackupFromTapeDataCopy
        );
        // The second list holds the post-run side of the same data-copy and execution-order
        // objects created above, so any state they keep during the main run is still on them for
        // the post-run step.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl((SupportsPostJoRun) recoveryBackupFromTapeDataCopy, (SupportsPostJoRun) runJobObjectExecutionOrder));
    }

    protected abstract GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions();

    /**
     * Acts only for tape-backup-related jobs: takes the skipped source's vid out of the job-level
     * tape cartridge execution order state, then logs that vid with the remaining ordered vids. It
     * relies on TapeCartridgeExecutionOrderState having been stored on the job context for such
     * jobs.
     */
    public void onProcessingSkipped(JobRunContext jobRunContext, SourceObjectInfo srcInfo, JobExecutionStep.STATE newStepState) {
        if (jobRunContext.getJob().isTapeBackupRelated()) {
            jobRunContext.getJob();
            BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, srcInfo.getVid());
            TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            tapeCartridgeState.remove(srcInfo.getVid());
            alerter.l7info("services.tape.jo.execution.order.skip", srcInfo.getVid(), tapeCartridgeState.toOrderedSourceVidsString());
        }
    }

    /**
     * Retry on waiting responses is enabled for tape-related jobs only; every other job gets
     * false.
     */
    @Override
    public Boolean shouldRetryOnWaitingResponse(JobObjectRunContext jobObjectRunContext) {
        return jobObjectRunContext.getJob().isTapeBackupRelated();
    }
}
