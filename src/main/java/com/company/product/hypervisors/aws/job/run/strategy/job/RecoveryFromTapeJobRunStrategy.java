/*
 * Supplies the job-level action lists for AWS recovery from tape to EC2 instances and, after bean
 * construction, registers itself with the job runner under RECOVERY_VMS_FROM_TAPE and AWS. It
 * fills in getRecoveryFromTapeToVmJobActions of the shared tape strategy, and every action is made
 * for the RECOVER_BACKUP_FROM_TAPE_TO_VM activity. LockJob, DeclareJobState and RunLocalExecutable
 * are shared by the main and post lists. ApplyJobEditChanges is made fresh for the post list and,
 * unlike in the backup strategy, gets no configure call.
 */
package com.company.product.hypervisors.aws.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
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
 * Job-level strategy for recovering AWS backups from tape to EC2 instances
 * (RECOVERY_VMS_FROM_TAPE); the objects run through AwsRecoveryFromTapeJobObjectRunStrategy.
 */
@Component("AwsRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    @PostConstruct
    private void init() {
        // The bean is fetched from the factory by its own name instead of passing this, so the
        // runner keeps the container's instance.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.AWS,
                (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        // One activity serves every action, including the tape-only
        // CreateTapeCartridgeExecutionOrder, EjectTapeCartridge and UnlockTapeResources.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        // Actions used in both phases are created once, so both lists share the same instances.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        // The three shared actions are cast to both SupportsMainRun and SupportsPostRun, so their
        // classes must implement both. In the post run LockJob is seventh of eight, followed only
        // by ApplySaveSlot.
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // The cartridge order is built after the execution steps; the post run ejects the
        // cartridges and unlocks the tape resources before the shared cleanup.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );
    }
}
