package com.company.product.hypervisors.office365.job.run.strategy.jobObject;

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

/**
 * Backs up an Office 365 mailbox, drive, site, group or team, registered for BACKUP on OFFICE365
 * beside Office365BackupJobRunStrategy.
 */
@Component("Office365BackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.OFFICE365,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // Transporters, target repository and data copy run in both lists on the same instances.
        JobObjectAction selectAndLockTransporters = create(type, "Office365SelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(type, "Office365BackupDataCopy");
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");

        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "BackupLockResources"),
                (SupportsMainJoRun) create(type, "Office365BackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupDataCopy,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );

        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy
                )
        );
    }
}
