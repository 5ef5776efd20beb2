/*
 * Supplies the per-object actions for restoring Hyper-V VMs from tape. The main run has six
 * actions: precondition checks around resource locking, then the execution order, bandwidth
 * allocation and the tape data copy. The post run has two steps. The list-building method
 * overrides a protected, argument-free hook of AbstractRecoveryFromTapeJobObjectRunStrategy, so
 * every object gets the same sequence. The job runner finds this bean through the registration
 * done in init.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.BackupCopyJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hyper-V strategy for recovering VMs from tape, registered for RECOVERY_VMS_FROM_TAPE jobs on
 * Hyper-V hypervisors.
 */
@Component("HypervRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    /**
     * Filled by field injection after construction and before init runs. Being protected, it is
     * visible to subclasses and to the package.
     */
    @Autowired
    protected BackupCopyJobObjectRunStrategy backupCopyJobObjectRunStrategy;


    /**
     * Runs once after injection. The cast throws ClassCastException if the bean under beanName is
     * not a JobObjectRunStrategy.
     */
    @PostConstruct
    private void init() {
        // Registers the container's instance of this bean, looked up by bean name, rather than
        // this, so any proxying the container applies is kept for the job runner.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.HYPERV,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Main run actions in execution order, followed by the post-run actions.
     */
    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        // Every action here, including the two shared ones, is created under this tape-to-VM
        // activity. The casts in the lists throw ClassCastException if a named bean lacks
        // SupportsMainJoRun or SupportsPostJoRun.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;

        // These two instances are reused in the post-run list, so the post-run step works on the
        // same action object that ran in the main phase.
        JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
        // The tape data copy is the last main-run action and the first post-run action.
        // RunJobObjectExecutionOrder runs after the lock and the second precondition check, and it
        // is the last post-run action.
        JobObjectAction recoveryBackupDataCopy = create(type, "HypervRecoveryTapeBackupDataCopy");
        // Preconditions are checked both before and after locking, and bandwidth is allocated just
        // before the data copy. Post-run handling runs in reverse of setup, with the data copy
        // first and then the execution order.
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) runJobObjectExecutionOrder,
                        (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                        (SupportsMainJoRun) recoveryBackupDataCopy
                ),
                CollectionUtils.arl(
                        (SupportsPostJoRun) recoveryBackupDataCopy,
                        (SupportsPostJoRun) runJobObjectExecutionOrder
                )
        );
    }


}
