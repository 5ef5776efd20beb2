/*
 * Defines the actions that make up a NAS backup run for one source object. After construction the
 * bean registers itself with the job runner under the backup job type and the NAS hypervisor type.
 * When asked for the RUN action type, it creates each action by name and returns an ordered main
 * list and a post-run list.
 */
package com.company.product.hypervisors.nas.job.run.strategy.jobObject;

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

@Component("NasBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * The bean fetches itself from the bean factory by its own name, so the runner is given the
     * container-managed instance rather than the raw this reference.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NAS,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext c) {
        // Only RUN is supported, and every other action type throws.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // Three of these actions are reused in the post list below, so the same instance takes
        // part in both phases. The lock-resources action is used only in the main list.
        JobObjectAction selectAndLockTransporters = create(type, "NasSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(type, "NasBackupDataCopy");
        SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(type, "BackupLockResources");
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");

        // Main list order: target repository, preconditions before lock, resource lock, NAS
        // preconditions after lock, transporter selection and lock, backup mode, data copy,
        // savepoint policy. Each action created here must implement SupportsMainJoRun, or the cast
        // throws ClassCastException.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                (SupportsMainJoRun) create(type, "NasBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupDataCopy,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );

        // The post list is transporters, then target repository, then data copy. Each of these
        // must also implement SupportsPostJoRun, or the cast fails.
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
