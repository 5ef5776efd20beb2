/*
 * Registers itself with the job runner for physical file-level jobs and builds the action chain
 * for one job object, under the file-level activity. The chain follows the physical backup chain
 * but has no resource refresh, no bandwidth allocation and no log truncation. The transporter,
 * repository and data copy instances are returned again as post-run actions.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject.fileLevel;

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

@Component("FileLevelJobObjectRunStrategy")
public class FileLevelJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Registers the container-managed bean looked up by its own name, so the runner calls that
     * instance rather than `this`.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.FILE_LEVEL, CommonConstants.HvType.PHYSICAL,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Anything other than RUN fails here, before any action is built.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FILE_LEVEL;
        // These three are shared with the post-run list below, so each must also implement
        // SupportsPostJoRun or the later casts throw ClassCastException.
        JobObjectAction selectAndLockTransporters = create(type, "FileLevelSelectAndLockTransporters");
        JobObjectAction fileLevelDataCopy = create(type, "FileLevelDataCopy");
        SupportsMainJoRun backupLockResources = create(type, "BackupLockResources");
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");

        // The repository is picked first and the preconditions are checked on both sides of the
        // resource lock. Transporters are then locked and the backup mode is chosen before the
        // copy, and the savepoint policy is applied only after the data is copied.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                create(type, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                create(type, "PhysicalBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters,
                create(type, "SelectBackupMode"),
                (SupportsMainJoRun) fileLevelDataCopy,
                create(type, "ApplySavepointPolicyToTargetObject"));
        // Post-run order: transporters, then repository, then data copy.
        return new GetJobObjectActionsResponse(runActions, CollectionUtils.arl(
                (SupportsPostJoRun) selectAndLockTransporters,
                (SupportsPostJoRun) selectTargetRepository,
                (SupportsPostJoRun) fileLevelDataCopy
        ));
    }
}
