/*
 * Supplies the per-object actions for tape recovery jobs and reacts to skipped or waiting objects.
 * init registers this bean for RECOVERY_BACKUPS_FROM_TAPE with HvType NONE. getJobObjectActions
 * returns eight main-run actions and two post-run actions, and the two post-run instances are
 * shared with the main run. When an object is skipped for a tape-related job, its source is
 * dropped from the tape cartridge execution order kept in the job run context, and the updated
 * order is logged.
 */
package com.company.product.services.job.run.processing.strategy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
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
import com.company.product.services.util.logging.Options;

import static com.company.product.utils.CollectionUtils.arl;
import static com.company.product.utils.CollectionUtils.arlm;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RecoveryBackupFromTapeJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    /**
     * Alert sink chosen by the AlerterJobs qualifier; used to log skipped objects.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    /**
     * Resolves the job object and backup object ids into inventory objects in onProcessingSkipped.
     */
    @Autowired
    private GenericResolver genericResolver;

    @SuppressWarnings("unused")
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, CommonConstants.HvType.NONE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Only RUN is supported; any other action type throws FeatureNotSupportedException naming
        // it.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN)
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        final JobObjectAction recoveryBackupFromTapeDataCopy = create(type, "RecoveryBackupFromTapeDataCopy");
        final JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
        // Precondition checks surround the resource lock step. The execution order step runs
        // before bandwidth allocation, mode selection and the data copy.
        final List<SupportsMainJoRun> runActions = arlm(
                (SupportsMainJoRun) create(type, "FederatedBackupCopyInitial"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupFromTapeLockResources"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) recoveryBackupFromTapeDataCopy);

        // The post-run list reuses the main-run instances in reverse order: data copy first, then
        // the execution order step.
        return new GetJobObjectActionsResponse(runActions, arl(
                (SupportsPostJoRun) recoveryBackupFromTapeDataCopy,
                (SupportsPostJoRun) runJobObjectExecutionOrder));
    }

    @Override
    public void onProcessingSkipped(JobRunContext jobRunContext, String jobObjectVid, SourceObjectInfo srcInfo, JobExecutionStep.STATE newStepState) {
        // Non-tape jobs are ignored. The vid is removed from the execution order before logging,
        // so both logged strings show the order without the skipped source.
        if (jobRunContext.getJob().isTapeBackupRelated()) {
            Job job = jobRunContext.getJob();
            JobObject jobObject = (JobObject) InventoryUtils.get(genericResolver, jobObjectVid);
            BackupObject backupObject = (BackupObject) InventoryUtils.get(genericResolver, srcInfo.getVid());
            TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            tapeCartridgeState.remove(srcInfo.getVid());
            alerter.l7info(Options.prefixedBy(job, jobObject, backupObject), "services.tape.jo.execution.order.skip", tapeCartridgeState.toStringJobObject(jobObject), tapeCartridgeState.toStringJobObjects());
        }
    }

    @Override
    public Boolean shouldRetryOnWaitingResponse(JobObjectRunContext jobObjectRunContext) {
        // Retries on a waiting response exactly when the job is tape-backup related, reusing the
        // flag checked in onProcessingSkipped.
        return jobObjectRunContext.getJob().isTapeBackupRelated();
    }
}
