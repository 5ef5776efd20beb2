/*
 * Supplies the job-object actions for AWS backup jobs and registers itself for that job type at
 * startup. For the RUN action type it returns two lists: an ordered list of main actions and a
 * list of post-run actions. Three action instances are shared between the two lists. Any other
 * action type raises FeatureNotSupportedException.
 */
package com.company.product.hypervisors.aws.job.run.strategy.jobObject;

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

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("AwsBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    /**
     * Runs after injection. It registers the container's bean, looked up by beanName, rather than
     * this, under the BACKUP job type and the AWS hypervisor type.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }
    /**
     * Synchronized, so calls on this instance build their action lists one at a time.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(
            JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType) {
            case RUN: {
                EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.BACKUP;
                // Transporter selection, data copy and target repository selection are each
                // created once, so the post-run list uses the same instances as the main list.
                JobObjectAction backupSelectTransporters = create(activity, "AwsSelectAndLockTransporters");
                JobObjectAction backupDataCopy = create(activity, "AwsBackupDataCopy");
                // Each created action is cast to SupportsMainJoRun. The three shared ones are also
                // cast to SupportsPostJoRun, so they must implement both interfaces or a
                // ClassCastException is thrown here.
                SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(activity, "BackupLockResources");
                JobObjectAction selectTargetRepository = create(activity, "SelectTargetBackupRepository");
                // The main list keeps the array order: target repository selection first, resource
                // locking third, data copy after backup mode selection, and savepoint policy last.
                // The two log truncation actions are created under their own activities, while all
                // other actions use BACKUP.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(new SupportsMainJoRun[]{
                                (SupportsMainJoRun) selectTargetRepository,
                                (SupportsMainJoRun) create(activity, "BackupEnforcePreconditionsBeforeLock"),
                                backupLockResources,
                                (SupportsMainJoRun) create(activity, "RefreshJobObjectResources"),
                                (SupportsMainJoRun) create(activity, "AwsBackupEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) backupSelectTransporters,
                                (SupportsMainJoRun) create(activity, "AllocateBandwidth"),
                                (SupportsMainJoRun) create(activity, "AwsRemoveSourceVmTemporarySnapshots"),
                                (SupportsMainJoRun) create(activity, "PrepareSourceVm"),
                                (SupportsMainJoRun) create(activity, "PreTruncateExchangeLogs"),
                                (SupportsMainJoRun) create(activity, "SelectBackupMode"),
                                (SupportsMainJoRun) backupDataCopy,
                                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                                (SupportsMainJoRun) create(activity, "ApplySavepointPolicyToTargetObject")
                        }),
                        CollectionUtils.arl(new SupportsPostJoRun[]{(SupportsPostJoRun) backupSelectTransporters,
                                (SupportsPostJoRun) selectTargetRepository, (SupportsPostJoRun) backupDataCopy}));
            }
        }
        // Reached for every action type except RUN, since the RUN case always returns.
        throw new FeatureNotSupportedException("unsupported action");
    }
}
