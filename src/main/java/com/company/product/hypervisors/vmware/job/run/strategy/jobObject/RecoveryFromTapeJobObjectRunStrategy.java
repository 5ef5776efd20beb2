/*
 * Builds the per-object action lists for a VMware recovery from tape to a VM and registers the
 * strategy for RECOVERY_VMS_FROM_TAPE on VMWARE. The shared base class calls
 * getRecoveryFromTapeToVmJobObjectActions. The main list checks preconditions around the resource
 * lock, then runs the execution order, bandwidth allocation and the data copy. The same execution
 * order and data copy instances make up the post-run list, in reverse order.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Recovers a VMware backup from tape to a VM, registered for RECOVERY_VMS_FROM_TAPE on VMWARE
 * beside VmwareRecoveryFromTapeJobRunStrategy. The data copy selects and locks the transporters
 * for each savepoint itself.
 */
@Component("VmwareRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean fetched from beanFactory by name, not this, under
        // RECOVERY_VMS_FROM_TAPE and VMWARE.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Takes no arguments, so every object gets the same list shape; new instances are created on
     * each call.
     */
    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        // All actions here are created under the RECOVER_BACKUP_FROM_TAPE_TO_VM activity.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        // The execution order and data copy run in both lists on the same instances; post run
        // releases them in reverse.
        final JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
        final JobObjectAction recoveryTapeBackupDataCopy = create(type, "VmwareRecoveryTapeBackupDataCopy");
        // Unlike the disk recovery strategy, the main list has no transporter action; the
        // execution order sits where that action would be, right after the second precondition
        // check.
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) runJobObjectExecutionOrder,
                        (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                        (SupportsMainJoRun) recoveryTapeBackupDataCopy
                ),
                CollectionUtils.arl(
                        (SupportsPostJoRun) recoveryTapeBackupDataCopy,
                        (SupportsPostJoRun) runJobObjectExecutionOrder
                )
        );
    }
}
