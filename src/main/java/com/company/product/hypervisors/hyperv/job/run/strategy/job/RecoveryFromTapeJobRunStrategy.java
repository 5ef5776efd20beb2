/*
 * Supplies the ordered actions a tape-to-VM recovery job runs, as a main-run list and a post-run
 * list wrapped in one GetJobActionsResponse. At bean initialisation, init registers the
 * container's instance under RECOVERY_VMS_FROM_TAPE and HYPERV with the inherited
 * jobRunnerService, so the runner can later ask it for actions. Every action is obtained by name
 * through the inherited create under one activity. Three actions are held in locals so the two
 * lists point at the same objects.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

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
 * Action lists for recovering Hyper-V VMs from tape, registered at startup for
 * RECOVERY_VMS_FROM_TAPE on HYPERV.
 */
@Component("HypervRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    /**
     * Runs once after dependency injection, so jobRunnerService, beanFactory and beanName must
     * already be set, because all three are read here.
     */
    @PostConstruct
    private void init() {
        // Passes the bean looked up by beanName rather than this, so the registered object is the
        // one the container hands out. The cast throws ClassCastException if that bean is not a
        // JobRunStrategy.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.HYPERV,
                (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The cartridge execution order is built right after the execution steps. Unlike backup,
     * RefreshJobVirtualInfrastructure runs without the VM skip flag. In the post run, the
     * cartridge is ejected and tape resources are unlocked before the local executable and the
     * report. lockJob is one shared instance, first in the main run and near the end of the post
     * run.
     */
    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        // Every action in both lists, shared or not, is created under this single activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;

        JobAction lockJob = create(type, "LockJob");
        // Shared by both lists. In the main run declareJobState comes before the local executable,
        // and in the post run it comes after it.
        JobAction declareJobState = create(type, "DeclareJobState");
        // The casts in the lists below throw ClassCastException if a named bean does not implement
        // SupportsMainRun or SupportsPostRun.
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")));
    }
}
