/*
 * Supplies the per-object action lists for Nutanix recovery from backups and registers the
 * strategy for RECOVERY_VMS on Nutanix at startup. For a RUN request it builds a main list and a
 * post list. The main list checks preconditions before and after locking resources, then selects
 * and locks transporters, allocates bandwidth and copies the data. The post list reuses the
 * transporter and data-copy instances. All other action types are rejected, and the source object
 * and context are not read.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.jobObject;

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

/**
 * Nutanix strategy for recovering VMs from backups, registered for RECOVERY_VMS jobs on Nutanix
 * hypervisors.
 */
@Component("NutanixRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Runs once after injection; the cast requires the bean held under beanName to implement
     * JobObjectRunStrategy.
     */
    @PostConstruct
    private void init() {
        // Registers the container's instance of this bean, looked up by bean name, rather than
        // this, so any proxying the container applies is kept.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.NUTANIX,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Only the RUN action is supported; it returns the main run actions in execution order
     * and the post-run actions.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType,
                                                           SourceObject sourceObject,
                                                           JobRunContext context) {
        // Any action type other than RUN throws FeatureNotSupportedException.
        switch (actionType) {
            // A null actionType never gets this far: switching on a null enum throws
            // NullPointerException.
            case RUN:
                // Every action for the object uses this activity, the same one the job-level
                // recovery strategy uses.
                final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
                // These two instances are reused in the post-run list, so post-run handling sees
                // the same action objects that ran in the main phase.
                final JobObjectAction selectAndLockTransporters = create(type, "NutanixSelectAndLockTransporters");
                // Unlike the tape path, transporters are chosen per object, and there is no
                // execution-order action in either list.
                final JobObjectAction recoveryBackupDataCopy = create(type, "NutanixRecoveryBackupDataCopy");
                // Preconditions are checked before and after locking resources, and transporters
                // are selected and locked before bandwidth allocation and the data copy. Post-run
                // order is the transporters first, then the data copy.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(
                                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                                (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) selectAndLockTransporters,
                                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                                (SupportsMainJoRun) recoveryBackupDataCopy
                        ),
                        CollectionUtils.arl(
                                (SupportsPostJoRun) selectAndLockTransporters,
                                (SupportsPostJoRun) recoveryBackupDataCopy
                        )
                );
            // No list is returned for other action types, so callers must expect this exception
            // rather than an empty response.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
