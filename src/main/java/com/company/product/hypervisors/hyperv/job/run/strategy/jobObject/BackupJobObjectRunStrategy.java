/*
 * Builds the ordered list of steps that a Hyper-V backup runs for one job object. At startup it
 * registers itself with the job runner for backup jobs on Hyper-V. getJobObjectActions accepts
 * only the RUN action and obtains each step through create, paired with the activity it belongs
 * to. It returns the main-run steps plus a shorter list of post-run steps. Three step objects are
 * placed in both lists, so any state one of them gathers while running is the state it has in the
 * post-run phase.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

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

@Component("HypervBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Runs once after injection. The object registered is the one the bean factory holds under
     * beanName, keyed by the backup job type and the Hyper-V type.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Synchronized, so concurrent calls on this bean build their lists one at a time.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(
            JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {

        // Any other action type, null included, ends in FeatureNotSupportedException before any
        // step is created.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY activityType = EventConstants.ACTIVITY.BACKUP;

        // Kept in a local because the same instance also goes into the post-run list, as do the
        // data copy and repository selection instances below.
        JobObjectAction hypervSelectAndLockTransporters
                = create(activityType, "HypervSelectAndLockTransporters");

        JobObjectAction hypervBackupDataCopy = create(activityType, "HypervBackupDataCopy");

        SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(activityType, "BackupLockResources");

        JobObjectAction selectTargetRepository = create(activityType, "SelectTargetBackupRepository");

        // Entry order follows the step sequence. The target repository is chosen and pre-lock
        // preconditions are checked before resources are locked, and post-lock checks follow the
        // refresh. File indexing starts before the data copy and finishes after log truncation.
        // The Exchange and SQL log truncation steps carry their own activities instead of BACKUP.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(activityType, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                (SupportsMainJoRun) create(activityType, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(activityType, "HypervBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(activityType, "HypervSelectDifferentialMode"),
                (SupportsMainJoRun) hypervSelectAndLockTransporters,
                (SupportsMainJoRun) create(activityType, "AllocateBandwidth"),
                (SupportsMainJoRun) create(activityType, "HypervRemoveSourceVmTemporarySnapshots"),
                (SupportsMainJoRun) create(activityType, "PrepareSourceVm"),
                (SupportsMainJoRun) create(activityType, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) create(activityType, "SelectBackupMode"),
                (SupportsMainJoRun) create(activityType, "FileIndexingStartAction"),
                (SupportsMainJoRun) hypervBackupDataCopy,
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                (SupportsMainJoRun) create(activityType, "FileIndexingFinishAction"),
                (SupportsMainJoRun) create(activityType, "ApplySavepointPolicyToTargetObject"));

        EventConstants.ACTIVITY accessVmVerificationType = EventConstants.ACTIVITY.VM_VERIFICATION;

        // VM verification steps are appended after the backup steps under the VM_VERIFICATION
        // activity. They are the same three bean names that HypervJobObjectRunStrategyIntegration
        // lists in getBackupVmVerificationActions, giving 21 run entries in all.
        runActions.add((SupportsMainJoRun) create(accessVmVerificationType, "HypervLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(accessVmVerificationType, "HypervVmVerificationDataCopy"));
        runActions.add((SupportsMainJoRun) create(accessVmVerificationType, "HypervBackupVmVerification"));

        // Each of these must also implement SupportsPostJoRun, or the cast throws
        // ClassCastException. No verification step is included here.
        List<SupportsPostJoRun> postActions = CollectionUtils.arl(
                (SupportsPostJoRun) hypervSelectAndLockTransporters,
                (SupportsPostJoRun) selectTargetRepository,
                (SupportsPostJoRun) hypervBackupDataCopy);

        return new GetJobObjectActionsResponse(runActions, postActions);
    }
}
