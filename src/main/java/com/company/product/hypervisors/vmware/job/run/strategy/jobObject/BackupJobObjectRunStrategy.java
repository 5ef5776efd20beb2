/*
 * Builds the per-object action lists for VMware backup jobs and registers itself under the backup
 * job type after injection. getJobObjectActions accepts only the RUN action. It returns a main
 * list of backup steps followed by four VM-verification steps, plus a post list. Four instances
 * appear in both lists: transporter selection, target repository selection, data copy and storage
 * snapshot registration, so each must implement SupportsMainJoRun and SupportsPostJoRun. The
 * sourceObject and context arguments are not read.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmwareBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Registers the instance the factory returns for beanName, cast to JobObjectRunStrategy;
     * beanName and jobRunnerService must already be set when this post-construct hook runs.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }


    /**
     * synchronized makes concurrent calls on the same instance run one at a time, so the create
     * calls of two requests do not interleave.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(final ACTION_TYPE actionType, final SourceObject sourceObject, final JobRunContext context) {
        // A null actionType is also not RUN, so it raises FeatureNotSupportedException as well.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // These step instances are kept in locals because the post list below reuses the very same
        // objects.
        final JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
        final JobObjectAction backupDataCopy = create(type, "VmwareBackupDataCopy");
        // Cast when created because it is used only in the main list.
        final SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(type, "BackupLockResources");
        final JobObjectAction registerStorageSnapshotVm = create(type, "VmwareRegisterStorageSnapshotVm");
        final JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");
        // runActions comes from arlm and is appended to afterwards, so this list must accept add.
        // The target repository is selected and preconditions are enforced before
        // BackupLockResources. Post-lock checks, differential mode, transporter locking and
        // bandwidth follow it. Storage snapshot registration precedes the data copy, and the
        // Exchange and SQL log truncation steps after the copy carry their own activity types.
        final List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "VmwareBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(type, "VmwareSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "VmwareRemoveSourceVmTemporarySnapshots"),
                (SupportsMainJoRun) create(type, "VmwarePrepareSourceVm"),
                (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) create(type, "FileIndexingStartAction"),
                (SupportsMainJoRun) registerStorageSnapshotVm,
                (SupportsMainJoRun) backupDataCopy,
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                (SupportsMainJoRun) create(type, "FileIndexingFinishAction"),
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );
        // The verification steps are tagged VM_VERIFICATION rather than BACKUP and run after all
        // backup steps. They use the same four names and order that
        // VmwareJobObjectRunStrategyIntegration.getBackupVmVerificationActions returns, but they
        // are created separately here.
        final EventConstants.ACTIVITY typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareCheckTargetHostLicense"));
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareVmVerificationDataCopy"));
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareBackupVmVerification"));
        // The post list reuses the main-list instances in this order: transporters, target
        // repository, data copy, snapshot registration.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy,
                        (SupportsPostJoRun) registerStorageSnapshotVm
                )
        );
    }
}
