/*
 * Registers itself with the job runner for physical-machine backup jobs and builds the ordered
 * action chain that runs one job object. A RUN request creates named actions under the backup
 * activity and lists them in the main sequence. Three of those same instances are returned again
 * as post-run actions, so they take part in both phases. Any other action type is rejected.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject;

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

@Component("PhysicalBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Runs once after injection and registers the object the bean factory returns under this
     * bean's name, not `this`, so the runner holds the container-managed instance.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PHYSICAL,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Only RUN is handled; any other action type ends in FeatureNotSupportedException before
        // any action is created.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // Kept in locals because each instance is put in both lists; each must implement both
        // SupportsMainJoRun and SupportsPostJoRun, or a cast below throws ClassCastException.
        JobObjectAction selectAndLockTransporters = create(type, "PhysicalSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(type, "PhysicalBackupDataCopy");
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");


        // Order matters: the target repository is chosen first, preconditions are checked before
        // and after the resource lock, and transporters are locked and bandwidth allocated before
        // the data copy. The two log truncation steps run last and report under their own activity
        // types.
        List<SupportsMainJoRun> runActions =
                CollectionUtils.arlm(
                        (SupportsMainJoRun) selectTargetRepository,
                        create(type, "BackupEnforcePreconditionsBeforeLock"),
                        create(type, "BackupLockResources"),
                        create(type, "RefreshJobObjectResources"),
                        create(type, "PhysicalBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        create(type, "AllocateBandwidth"),
                        create(type, "PreTruncateExchangeLogs"),
                        create(type, "SelectBackupMode"),
                        (SupportsMainJoRun) backupDataCopy,
                        create(type, "ApplySavepointPolicyToTargetObject"),
                        create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                        create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs")
                );
        // The post-run order is transporters, then repository, then data copy, which is not the
        // order they hold in the main list.
        return new GetJobObjectActionsResponse(runActions, CollectionUtils.arl(
                (SupportsPostJoRun) selectAndLockTransporters,
                (SupportsPostJoRun) selectTargetRepository,
                (SupportsPostJoRun) backupDataCopy
        ));

    }
}
