/*
 * Registers the VMware tape-to-VM recovery strategy and supplies its action lists through the
 * getRecoveryFromTapeToVmJobActions hook of AbstractRecoveryFromTapeJobRunStrategy. The lists add
 * tape steps around the usual recovery steps: a cartridge execution order in the main run, and
 * eject and unlock steps in the post run. Shared actions are single instances placed in both
 * lists.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.tape.AbstractRecoveryFromTapeJobRunStrategy;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Job-level strategy for recovering VMware backups from tape to VMs (RECOVERY_VMS_FROM_TAPE); the
 * objects run through VmwareRecoveryFromTapeJobObjectRunStrategy.
 */
@Component("VmwareRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    /**
     * Runs once after injection and registers this bean for RECOVERY_VMS_FROM_TAPE jobs on VMware.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Unlike getJobActions in the other strategies, this hook takes no context, so the lists
     * cannot differ between jobs; there is also no transporter load step here.
     */
    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        // Actions used in both phases are created once, so both lists share the same instances.
        final JobAction lockJob = create(type, "LockJob");
        // Storage info is refreshed before the folder and infrastructure refresh in the main run,
        // and after the tape resources are unlocked in the post run.
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");
        // The local executable runs right after declareJobState in the main run and after the
        // cartridge steps in the post run.
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // applyJobEditChanges is only in the post run, where it is the first step, before the
        // cartridges are ejected.
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only SAVEPOINT_RETENTION is passed; the backup strategy adds DIFF_TRACKING as well.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // The cartridge order is built after the execution steps; the post run ejects the
        // cartridges and unlocks the tape resources before the shared cleanup.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );
    }
}
