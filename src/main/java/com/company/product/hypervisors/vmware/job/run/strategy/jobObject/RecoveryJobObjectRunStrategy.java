/*
 * Builds the per-object action lists for a VMware recovery of a backup to a VM and registers the
 * strategy for RECOVERY_VMS on VMWARE. Only the RUN action type is served. The main list enforces
 * preconditions before and after locking resources, then selects transporters, allocates bandwidth
 * and copies the data. The transporter and data copy instances are reused in the post-run list.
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

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Recovers a VMware backup to a VM, registered for RECOVERY_VMS on VMWARE beside
 * VmwareRecoveryJobRunStrategy.
 */
@Component("VmwareRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean fetched from beanFactory by name, not this, under RECOVERY_VMS and
        // VMWARE.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * sourceObject and context are not read; every object of a run gets the same list shape, built
     * from new instances on each call.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(final ACTION_TYPE actionType, final SourceObject sourceObject, final JobRunContext context) {
        // Any action type other than RUN throws before any action is created.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        // All actions here are created under the RECOVER_BACKUP activity.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
        // Transporters and data copy run in both lists on the same instances.
        final JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
        final JobObjectAction recoveryBackupDataCopy = create(type, "VmwareRecoveryBackupDataCopy");
        // The post run keeps the main-run order of the two shared actions, transporters first and
        // data copy second, unlike the tape recovery, which reverses them.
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
    }
}
